/*
 * Opens the lane track screen for the orderNum in the launching intent, 0 when absent, and
 * requests that order's track from PassengerApp.datas.getTrack. A progress dialog is shown in the
 * callback's onStart and closed in complete. ETException failures appear as a toast.
 */
package cn.bravono.taxi.jiujiu.two;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;

public class LaneTrack extends BaseActivity {

	private LaneTrack context;
	
	private long orderNum;
	
	private ImageButton titleBack;
	private TextView titleName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lane_track);
		context =  this;
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		
		titleBack.setVisibility(View.VISIBLE);
		titleName.setText(R.string.lane_track);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		orderNum = getIntent().getLongExtra("orderNum", 0L);
		
		PassengerApp.datas.getTrack(orderNum, new LoadCallback<String>() {
			// Kept in the callback because onStart creates it and complete dismisses it, so
			// complete relies on onStart having run first.
			ProgressDialog dialog;
			@Override
			public void onStart() {
				super.onStart();
				dialog = ProgressDialog.show(context, "", getString(R.string.load_datas));
			}
			@Override
			public void error(Throwable e) {
				// super.error runs first, then only ETException messages reach the user.
				super.error(e);
				if(e instanceof ETException){
					Toast.show(context,e.getMessage(), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void handle(String param) {

			}

			@Override
			public void complete() {
				super.complete();
				dialog.dismiss();
			}
			
		});
		
	}
	
}
