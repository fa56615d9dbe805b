/*
 * Shows the launch screen, prepares local data and routes the user to the login screen or the main
 * tab screen. onCreate uses a full-screen layout whose background is an image URL cached in the
 * session or the bundled drawable, and on first launch imports the flights asset into
 * FlightAdapter on a worker thread. It then starts server requests whose callbacks share the
 * session: the city list, whose success decides the next screen, the user id when none is stored,
 * and a welcome image for the next launch. onStop closes the session.
 */
package cn.bravono.taxi.jiujiu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.FlightAdapter;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.user.Login;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 描述:启动页
 */
@SuppressWarnings("unused")
public class Welcome extends Activity {
	private Welcome context;
	private SessionAdapter session;
	private FlightAdapter flight;
	private View	view;
	private static final String WELCOME_BG = "welcome_bg";
	private static final String FLIGHT_VERSION = "flight_version";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		this.setContentView(R.layout.welcome);
		context=Welcome.this;

		
		// 设置背景
		view = findViewById(R.id.welcome);
		session = new SessionAdapter(context);
		// The URL saved by the welcome-image request of an earlier launch; null or empty falls
		// back to the bundled background.
		String loadUrl = session.get(WELCOME_BG);
		if(loadUrl == null || "".equals(loadUrl)){
			view.setBackgroundResource(R.drawable.welcome_bg);
		}else {
			PassengerApp.imageLoader.loadImage(loadUrl, view);
		}
		
		String flight_version = session.get(FLIGHT_VERSION);
		// An unset version means the flights list has not been imported yet, and only then is the
		// asset read line by line into a list.
		if("".equals(flight_version) || flight_version == null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					flight = new FlightAdapter(context);
					ArrayList<String> list = new ArrayList<String>();
					BufferedReader br = null;
					InputStreamReader in = null;
					try {
						in = new InputStreamReader(
								getAssets().open("flights.so"));
						br = new BufferedReader(in);
						String sBuf = null;
						while ((sBuf = br.readLine()) != null) {
							list.add(sBuf);
						}
						// The version is stored only once the list is, so a failed import is
						// tried again on the next launch.
						flight.putList(list);
						if(session == null){
							session = new SessionAdapter(context);
						}
						session.set(FLIGHT_VERSION, "0");
						if (session != null) {
							session.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (flight != null) {
							flight.close();
						}
					}
				}
			}).start();
		}
		
		// Navigation waits for the city list: the screen stays up until this request either
		// succeeds and opens the next activity or fails and closes it.
		PassengerApp.datas.getCity(new LoadCallback<String>() {
			
			public void handle(String result) {
				// TypeToken keeps the generic element type so Gson builds a list of CityBean
				// rather than untyped maps.
				Type type = new TypeToken<ArrayList<CityBean>>() {
				}.getType();
				PassengerApp.citys = Config.gson.fromJson( 
						result, type);
				String phone = session.get("name");
				String password = session.get("password");
				String username = session.get("username");
				// Fetches the nickname only when a phone is stored but no username; the response's
				// nikeName field is then saved as the username.
				if( ("".equals(username) || username == null) && !"".equals(phone) && phone != null ){
					PassengerApp.datas.getPersonalInfo(phone, new LoadCallback<String>() {

						@Override
						public void handle(String data) {
							try {
								JSONObject json = new JSONObject(data);
								String username = json.getString("nikeName");
								session.set("username", username);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}

						@Override
						public void error(Throwable e) {
							if(e instanceof ETException){
								
							}
						}

						@Override
						public void complete() {
							super.complete();
						}
						
					});
				}
				if ("".equals(phone) || phone == null || password == null
						|| "".equals(password)) {
					//如果用户密码为空就转入登录页面
					//比如第一次使用，或者退出了登录
					Intent intent = new Intent();
					intent.setClass(context, Login.class);
					startActivity(intent);
					finish();
				} else {
					//已经登录成功后
					PassengerApp.mobile = phone;
					Intent intent = new Intent();
					intent.setClass(context, TabGroup.class);
					startActivity(intent);
					finish();
				}
			}

			public void error(Throwable e) {
				// Any failure shows a message and closes this screen; an ETException carries its own.
				if(e instanceof ETException){
					Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
				}else{
					Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
				}
				finish();
			}

			@Override
			public void complete() {
				super.complete();
			}
		});

		String userid = session.get("userid");
		String phone = session.get("name");
		// isEmpty treats null and "" alike; with no stored id it is fetched by phone, otherwise
		// the stored string is parsed into PassengerApp.userId.
		if(TextUtils.isEmpty(userid)){
			PassengerApp.datas.getPersonalInfoJSONObject(phone, new LoadCallback<JSONObject>() {

				@Override
				public void handle(JSONObject data) {
					try {
						// An error code of 0 marks success; the id under datas is kept both in
						// PassengerApp and in the session, so later launches skip this request.
						if (data.getInt("error") == 0) {
							JSONObject datas = data.getJSONObject("datas");
							PassengerApp.userId = datas.getLong("id");
							session.set("userid", String.valueOf(PassengerApp.userId));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});
		} else {
			PassengerApp.userId = Long.parseLong(userid);
		}

		// 按屏幕尺寸与版本号获取启动页背景图
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		PackageManager manager;
		PackageInfo info = null;
		manager = context.getPackageManager();
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			// The size key is width and height in pixels joined by x, e.g. "1080x1920", sent
			// together with the app's version name.
			PassengerApp.datas.getWelcomeImg(info.versionName, width+"x"+height, new LoadCallback<String>() {

				@Override
				public void handle(String data) {
					try {
						JSONArray jsonArray = new JSONArray(data);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							// Each entry's url path is prefixed with the configured server host
							// and port; every entry overwrites WELCOME_BG, so the last one is what
							// the next launch shows.
							String load_bg_url = "http://"+Config.SERVER_IP+":"+Config.SERVER_PORT+json.getString("url");
							PassengerApp.imageLoader.loadImage(load_bg_url);
							session.set(WELCOME_BG, load_bg_url);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Debug mode is off only when the server IP equals this one constant; any other host turns
		// it on.
		if ("203.0.113.1".equals(Config.SERVER_IP)) {
			Config.isDebug = false;
		} else {
			Config.isDebug = true;
		}
	}

	@Override
	protected void onStop() {
		// Closes the session opened in onCreate when the screen is no longer visible.
		session.close();
		super.onStop();
	}
}
