/*
 * Background service that, once created, runs two recurring jobs through TimerAlarm and removes
 * them when it is destroyed. The first job reloads page 1 of the logged-in user's orders every 30
 * s and passes the reply to Two.showFirstPage. The second runs every 6 h but asks Util.checkUpdate
 * about the installed versionCode only once per service instance, the first time a network
 * connection is up. Both jobs are registered by name, so onDestroy must unregister them with the
 * same names before it stops the timer.
 */
package cn.bravono.taxi.jiujiu.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.TimerAlarm;
import cn.bravono.taxi.jiujiu.common.TimerAlarmCallback;
import cn.bravono.taxi.jiujiu.two.Two;
import cn.bravono.taxi.jiujiu.util.Util;

/**
 * 全程监听服务
 */
public class LoopService extends Service {
	/** log tag */
	private final String TAG = "LoopService";

	TimerAlarm timerAlarm;
	/**
	 * Set once the update check has been started. Later runs of the 6 h job then do nothing.
	 */
	private boolean isChecked = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initTimerAlarm();
	}

    private void initTimerAlarm(){
        timerAlarm = TimerAlarm.getInstance(getApplication());
        timerAlarm.start();
        
        // Runs every 30 s (30 × 1000 ms): reloads the current orders.
        timerAlarm.registListener( "loop_book_refresh", new TimerAlarmCallback<Object>( 30 * 1000l ){
            @Override
            public void handle( Object param ){
                refreshBookAll();
            }
        });

        // 6 × 3,600,000 ms = 21,600,000 ms, which is 6 hours. The extra 10 × 1000 argument is
        // passed only to this listener.
        timerAlarm.registListener( "loop_update", new TimerAlarmCallback<Object>( 6 * 3600000l ){
            @Override
            public void handle( Object param ){
                checkUpdate();
            }
        }, 10 * 1000l );
    }

    protected void refreshBookAll() {
        // Without a logged-in mobile number, the refresh is skipped until a later tick.
        if (PassengerApp.mobile == null) {
            return;
        }
        PassengerApp.datas.getOrderList(PassengerApp.mobile, 1, new LoadCallback<String>() {
            @Override
            public void handle(String param) {
                Two.showFirstPage(param);
            }
        });
    }

    protected void checkUpdate(){
        boolean net = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if( networkInfo != null && networkInfo.isConnected() ){
            net = true;
        }

        // The flag is set before the call, so an exception is not retried on the next tick.
        if( net && ! isChecked ) {
            isChecked = true;
            
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo pi = packageManager.getPackageInfo(getPackageName(), 0);
                Util.checkUpdate(getApplication(), pi.versionCode, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // These names must match the ones passed to registListener in initTimerAlarm.
        if( timerAlarm != null ){
            timerAlarm.unRegistListener( "loop_book_refresh" );
            timerAlarm.unRegistListener( "loop_update" );

            timerAlarm.stop();
            // Nulling the field makes any later onDestroy skip this block.
            timerAlarm = null;
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return START_NOT_STICKY;
	}
}
