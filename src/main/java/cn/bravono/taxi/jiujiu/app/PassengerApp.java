/*
 * Holds the app's shared state in static fields and sets it up once when the process creates the
 * application. It stores the application context and instance, creates the menu, city and
 * open-activity lists, and builds the image loader, data source and cache. It then fills the
 * first-level menu, starts LoopService and initializes the Baidu map manager. Other code reads
 * these statics directly, so the fields set in onCreate are usable only after it has run.
 */
package cn.bravono.taxi.jiujiu.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.datas.DataSource;
import cn.bravono.taxi.jiujiu.imgCache.ImageLoader;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.one.bean.OneMenuBean;
import cn.bravono.taxi.jiujiu.service.LoopService;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;
import cn.bravono.taxi.jiujiu.util.CacheUtil;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.ArrayList;
import java.util.List;

public class PassengerApp extends Application {

	public static Context context;
	public static PassengerApp self;

	// one的相关内容
	public static ArrayList<OneMenuBean> oneMenuList;// 一级菜单的信息内容
	public static ArrayList<CityBean> citys;// 城市列表
	public static ArrayList<Activity> openList;// 已打开的页面
	public static DataSource datas;// 数据库

	// 下单的相关内容
	public static String mobile;
	public static long userId;
	/**
	 * These lists are created at class load rather than in onCreate, so they are not null even
	 * before onCreate runs.
	 */
	public static List<BookBean> serviceList = new ArrayList<BookBean>();
	public static List<BookBean> historyList = new ArrayList<BookBean>();
	public static int ORDER_HISTORY_NUM = 1;

	// 图片缓存
	public static ImageLoader imageLoader;

	// 地图
	public static BMapManager mBMapManager = null;

	// 缓存
	public static CacheUtil cacheUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		// The context is stored before anything else because DataSource and initEngineManager both
		// take it.
		context = this;
		self = this;

		oneMenuList = new ArrayList<OneMenuBean>();
		citys = new ArrayList<CityBean>();
		openList = new ArrayList<Activity>();

		imageLoader = new ImageLoader();
		datas = new DataSource(context);
		cacheUtil = new CacheUtil();

		initOneMenu();
		// LoopService is started each time the application is created.
		startService(new Intent(this, LoopService.class));
		initEngineManager(context);
	}

	/**
	 * The manager object is created only once, but init is called again on every call. A false
	 * return from init shows a long toast. Later network and permission results arrive through
	 * MyGeneralListener.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		if (!mBMapManager.init("YOUR_BAIDU_MAP_KEY",
				new MyGeneralListener())) {
			Toast.show(context, "百度地图初始化错误!", Toast.LENGTH_LONG);
		}
	}

	// 百度地图
	static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			// Only states 2 and 3 show a message; every other network state is ignored.
			if (iError == 2) {
				Toast.show(PassengerApp.context, "您的网络出错啦！",
						Toast.LENGTH_LONG);
			} else if (iError == 3) {
				Toast.show(PassengerApp.context, "输入正确的检索条件！",
						Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Only permission state 300 shows a message.
			if (iError == 300) {
				Toast.show(PassengerApp.context, "百度KEY验证错误",
						Toast.LENGTH_LONG);
			}
		}
	}

	// 初始化接机送机的菜单信息------------------------------
	private void initOneMenu() {
		// Appends five entries with ids 1 to 5 in that order. Each has the same city admin code, a
		// name from string resources and its matching drawable icon.
		OneMenuBean oneMenu;
		oneMenu = new OneMenuBean();
		oneMenu.setName(getString(R.string.jieji));
		oneMenu.setCityAdminCode(100101000000L);
		oneMenu.setId(1L);
		oneMenu.setIcon(R.drawable.jieji);
		oneMenuList.add(oneMenu);
		oneMenu = new OneMenuBean();
		oneMenu.setName(getString(R.string.songji));
		oneMenu.setCityAdminCode(100101000000L);
		oneMenu.setId(2L);
		oneMenu.setIcon(R.drawable.songji);
		oneMenuList.add(oneMenu);

		oneMenu = new OneMenuBean();
		oneMenu.setName(getString(R.string.rizu));
		oneMenu.setCityAdminCode(100101000000L);
		oneMenu.setId(3L);
		oneMenu.setIcon(R.drawable.rizu);
		oneMenuList.add(oneMenu);

		oneMenu = new OneMenuBean();
		oneMenu.setName(getString(R.string.banrizu));
		oneMenu.setCityAdminCode(100101000000L);
		oneMenu.setId(4L);
		oneMenu.setIcon(R.drawable.banrizu);
		oneMenuList.add(oneMenu);

		oneMenu = new OneMenuBean();
		oneMenu.setName(getString(R.string.zhoubian));
		oneMenu.setCityAdminCode(100101000000L);
		oneMenu.setId(5L);
		oneMenu.setIcon(R.drawable.zhoubian);
		oneMenuList.add(oneMenu);
	}
}
