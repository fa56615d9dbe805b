package cn.bravono.taxi.jiujiu.user;

import android.os.Handler;

import cn.bravono.taxi.jiujiu.config.Config;

public class CheckCodeTimeout implements Runnable {
	private Handler handler;
	private int timeout;
	private int checkTime ;
	public  CheckCodeTimeout(Handler handler,int checkTime){
		this.handler = handler;
		// One check: callers post it checkTime seconds after the code is asked for, when the
		// code expires.
		this.timeout = 1;
		this.checkTime = checkTime;
	}
	public void refreshTime(){
		this.timeout = 1;
	}
	@Override
	public void run() {
		// Starting from 1, this reaches 0 on the first run, so codeFail is set without posting
		// itself again.
		timeout--;
		if( timeout > 0){
			handler.postDelayed(this, checkTime * 1000);
		}else{
			handler.removeCallbacks( this);
			Config.codeFail = true;
		}
	}

}
