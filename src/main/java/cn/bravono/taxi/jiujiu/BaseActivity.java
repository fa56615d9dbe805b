/*
 * Base screen that builds one shared, non-cancelable progress dialog and checks the session. When
 * the app holds no phone number or no city list, it sends the user to Welcome and closes every
 * tracked screen. Subclasses also get two 500 ms horizontal slide animations and helpers to show
 * or dismiss the dialog.
 */
package cn.bravono.taxi.jiujiu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.bravono.taxi.jiujiu.app.PassengerApp;

public class BaseActivity extends Activity {
	
	protected BaseActivity context;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	    pd = new ProgressDialog(context);
		pd.setCancelable(false);
		pd.setMessage("请稍后,数据加载中...");
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		
		// An empty or null mobile, or null cities, opens Welcome. It then finishes each activity
		// in openList, where failures are only printed, and finally finishes this one.
		if ("".equals(PassengerApp.mobile) || PassengerApp.mobile == null || PassengerApp.citys == null) {
			
			Intent intent = new Intent();
			intent.setClass(context, Welcome.class);
			startActivity(intent);
			
			for (int i = 0; i < PassengerApp.openList.size(); i++) {
				try {
					PassengerApp.openList.get(i).finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
			return;
		}
	}
	
	/**
	 * Slides a view from its place to one full parent width to the left, speeding up as it goes.
	 */
	protected Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    protected Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
	
	public void dismissMyDialog(){
		try{
			pd.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void showMyDialog(){
		showMyDialog(null);
	}
	
	/**
	 * A non-empty message replaces the dialog text and stays for later calls. Null or empty keeps
	 * the last text.
	 */
	public void showMyDialog(String msg){
		try{
			if(!TextUtils.isEmpty(msg)){
				pd.setMessage(msg);
			}
			pd.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
