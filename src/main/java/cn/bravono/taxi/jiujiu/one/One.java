/*
 * Shows the top-level service menu from PassengerApp.oneMenuList and opens CarType for the tapped
 * item, then checks once for an app update when the screen is created.
 */
package cn.bravono.taxi.jiujiu.one;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.one.adapter.OneAdapter;
import cn.bravono.taxi.jiujiu.util.Util;

public class One extends FragmentActivity {

	private ListView listView;
	private One context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.one);

		context = this;
		
		listView = (ListView) findViewById(R.id.one_listView);
		listView.setAdapter(new OneAdapter(context, PassengerApp.oneMenuList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(context, CarType.class);
				// The tapped item's id, city admin code and name are forwarded, and isRootMenu is
				// always true from this list.
				intent.putExtra("useId", PassengerApp.oneMenuList.get(position).getId());
				intent.putExtra("isRootMenu", true);
				intent.putExtra("cityAdminCode", PassengerApp.oneMenuList.get(position).getCityAdminCode());
				intent.putExtra("useName", PassengerApp.oneMenuList.get(position).getName());
				context.startActivity(intent);
			}
		});

		// 获取当前版本
		try {
			// Reads this package's versionCode and passes it to Util.checkUpdate with false; any
			// failure is only logged and the screen still opens.
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// 查看是否有新版本
			Util.checkUpdate(PassengerApp.self, pi.versionCode, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重写基类 onBackPressed 
	 * 不让back键关闭主页面
	 */
	@Override
	public void onBackPressed() {
		// Forwards Back to the parent activity that hosts this screen, so the parent decides what
		// Back does.
		getParent().onBackPressed();
	}
}
