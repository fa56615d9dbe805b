/*
 * The "more" screen shows the installed version and wires each row to an action: sharing text,
 * checking for updates, opening an in-app page by source number, calling support after a
 * confirmation, logging out, or closing every tracked page. Page numbers must match the cases
 * WebActivity switches on. Logout blanks the saved credentials in SessionAdapter, resets the login
 * fields on PassengerApp, starts Login, and then finishes every page in PassengerApp.openList.
 * Back presses are handed to the parent activity.
 */
package cn.bravono.taxi.jiujiu.four;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Window;
import cn.bravono.taxi.jiujiu.user.Login;
import cn.bravono.taxi.jiujiu.util.CallUtil;
import cn.bravono.taxi.jiujiu.util.Util;

/*
 * 更多
 * */
public class Four extends Activity {

	private Four context;
	private TextView curVer;
	/**
	 * Read in onCreate and passed to Util.checkUpdate; it stays 0 if the package lookup fails.
	 */
	private int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.four);

		context = this;

		curVer = (TextView) findViewById(R.id.more_layout_update_curVer);
		// 获取当前版本
		try {
			// On failure this only logs, so the version label keeps its layout text and
			// versionCode stays 0.
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
			curVer.setText("V" + pi.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.more_layout_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SEND with plain text through a chooser lets the user pick any app that
				// accepts shared text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.more_aboutus_share));
				startActivity(Intent.createChooser(intent, "分享到"));
			}
		});

		findViewById(R.id.more_layout_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(6);
			}
		});

		findViewById(R.id.more_layout_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 手动检查更新，提示检查结果
				Util.checkUpdate(PassengerApp.self, versionCode, true);
			}
		});

		findViewById(R.id.more_layout_member_registration_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(1);
			}
		});

		findViewById(R.id.more_layout_car_service_agreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(2);
			}
		});

		findViewById(R.id.more_layout_pay_authorization).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(3);
			}
		});

		findViewById(R.id.more_layout_aboutus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(7);
			}
		});

		findViewById(R.id.more_layout_contactus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is dialled only after the confirm button is tapped; cancel has no
				// callback.
				Window.confirm(context, "温馨提示", "是否拨打客服电话？\n400-000-0000", new Callback<Object>() {
					@Override
					public void handle(Object param) {
						CallUtil.call(context, "400-000-0000");
					}
				}, null, "拨打", "取消");
			}
		});

		findViewById(R.id.more_layout_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAll();
			}
		});
	}

	/**
	 * source must match a case in WebActivity: 1 member agreement, 2 car service agreement, 3 pay
	 * authorization, 6 help, and 7 the local about page.
	 */
	private void openWeb(int source) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("source", source);
		startActivity(intent);
	}

	/**
	 * 退出登录：清除保存的密码和用户信息，回到登录页面
	 */
	private void logout() {
		// The saved password, id and user rows are overwritten with empty strings rather than
		// deleted, and the adapter is closed right after.
		SessionAdapter session = new SessionAdapter(context);
		session.set(Login._SAVE_PWD_ROW, "");
		session.set(Login._SAVE_ID_ROW, "");
		session.set(Login._SAVE_USER_ROW, "");
		session.close();
		// Resets the logged-in user fields held on PassengerApp.
		PassengerApp.mobile = null;
		PassengerApp.userId = 0;

		Intent intent = new Intent();
		intent.setClass(context, Login.class);
		startActivity(intent);
		finishAll();
	}

	/**
	 * 关闭所有已打开的页面
	 */
	private void finishAll() {
		// finish() returns before a page is destroyed, so the index loop walks the whole list,
		// which is then cleared.
		for (int i = 0; i < PassengerApp.openList.size(); i++) {
			PassengerApp.openList.get(i).finish();
		}
		PassengerApp.openList.clear();
	}

	/**
	 * 重写基类 onBackPressed 
	 * 不让back键关闭主页面
	 */
	@Override
	public void onBackPressed() {
		// Relies on this activity being embedded in a parent; getParent() returns null otherwise.
		getParent().onBackPressed();
	}
}
