/*
 * Login screen: validates a phone number and password, calls PassengerApp.datas.login, and on
 * success opens TabGroup on tab 0 and finishes. Credentials live in a SessionAdapter opened in
 * onStart and closed in onStop. onStart fills the form from the saved name and password, or from
 * the device's own number when either is missing, and the login callback saves or clears them
 * according to the checkbox. The forgot-password and register buttons pass whatever is typed as
 * the "phone" extra, and in debug builds a long press on the title opens ConfigActivity.
 */
package cn.bravono.taxi.jiujiu.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.ConfigActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 登录界面
 * */
public class Login extends Activity{

	private Login context;
	private ImageButton titleBack;
	private Button titleBtn;
	private TextView titleName;
	
	private Button loginBtn;
	private Button forgetBtn;
	private Button registerBtn;
	private EditText nameText;
	private EditText pwdText;
	private CheckBox savePwd;
	private SessionAdapter session;
	
	/**
	 * Keys under which SessionAdapter stores values; onStart and the login callback use the name
	 * and password keys.
	 */
	public static final String _SAVE_USER_ROW = "username";
	public static final String _SAVE_NAME_ROW = "name";
	public static final String _SAVE_PWD_ROW = "password";
	public static final String _SAVE_ID_ROW = "userid";
	/**
	 * Counts long presses on the title; it goes back to 0 whenever ConfigActivity is opened.
	 */
	private int setIp;
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView( R.layout.user_login);
		start();
	}
	/*
	 * 初始化
	 * */
	private void start() {
		context = this;
		initView();
		bindListener();
	}
	/*
	 * 初始化控件
	 * */
	private void initView() {
		titleBack = (ImageButton)this.findViewById(R.id.title_back);
		titleBtn = (Button)this.findViewById(R.id.title_btn);
		titleName = (TextView)this.findViewById(R.id.title_name);
		
		nameText = (EditText)this.findViewById(R.id.login_name);
		pwdText = (EditText)this.findViewById(R.id.login_pwd);
		forgetBtn = (Button) this.findViewById(R.id.login_forget_pwd);
		loginBtn = (Button) this.findViewById(R.id.login_btn);
		registerBtn = (Button) this.findViewById(R.id.register_btn);
		savePwd = (CheckBox) this.findViewById(R.id.login_save_pwd);
		
		titleBack.setVisibility( View.GONE);
		titleBtn.setVisibility( View.GONE);
		titleName.setText( R.string.loging);
	}
	
	/*
	 * 绑定监听
	 * */
	private void bindListener(){
		if(Config.isDebug){
			titleName.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// With a threshold of 1, the first long press reaches it and opens
					// ConfigActivity. The toast branch reports how many presses remain, computed
					// as 1 minus setIp.
					setIp += 1;
					if(setIp == 1){
						Intent intent = new Intent();
						intent.setClass( context, ConfigActivity.class);
						Login.this.startActivity( intent);
						setIp = 0;
					}else{
						Toast.hide();
						Toast.show(context, "还需要长按"+(1-setIp)+"次，进入高级设置", Toast.LENGTH_SHORT);
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		this.forgetBtn.setOnClickListener( new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String name = nameText.getText().toString();
				Intent intent = new Intent();
				intent.setClass( context, ForgetPwd.class);
				intent.putExtra("phone", name);
				startActivity( intent);
			}
		});
		this.registerBtn.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String name = nameText.getText().toString();
				Intent intent = new Intent();
				intent.setClass( context, Register.class);
				intent.putExtra("phone", name);
				startActivity( intent);
			}
		});
		this.loginBtn.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final String name = nameText.getText().toString();
				final String pwd = pwdText.getText().toString();
				final boolean isSavePwd = savePwd.isChecked();
				Pattern pat = Pattern.compile(getString(R.string.phone_expression));
				Matcher mat = pat.matcher(name);
				// The order decides which message is shown: empty name, then empty password, then
				// a name not matching the phone pattern, then a password length outside 6 to 16.
				// So a 17-character password with a valid number gets the length hint.
				if(null == name || "".equals(name)){
					Toast.show( context, getString(R.string.null_name_hint), Toast.LENGTH_LONG);
				}else if(null == pwd || "".equals(pwd)){
					Toast.show(context,getString(R.string.null_pwd_hint), Toast.LENGTH_LONG);
				}else if(!mat.matches()){
					Toast.show(context,getString(R.string.phone_illegal_hint), Toast.LENGTH_LONG);
				}else if( pwd.length() < 6 || pwd.length() > 16){
					Toast.show(context,getString(R.string.pwd_length_error), Toast.LENGTH_LONG);
				}else{
					final ProgressDialog dialog = ProgressDialog.show(context, "",getString(R.string.submit_wait));
					PassengerApp.datas.login(name, pwd, new LoadCallback<String>(){
						@Override
						public void error(Throwable e) {
							if(e instanceof ETException){
								Toast.show( context, e.getMessage(), Toast.LENGTH_LONG);
							}else{
								Toast.show( context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
							}
						}
						public void handle(String param) {
							Toast.show(context, param, Toast.LENGTH_LONG);
							// With the box unchecked, the stored values become empty strings,
							// which onStart treats like missing ones and replaces with the device
							// number.
							if( isSavePwd){
								session.set( _SAVE_NAME_ROW, name);
								session.set( _SAVE_PWD_ROW, pwd);
							}else{
								session.set( _SAVE_NAME_ROW, "");
								session.set( _SAVE_PWD_ROW, "");
							}
							// The number is kept app-wide, and a com.bind.cast broadcast goes out
							// before TabGroup opens. The login screen is then finished so that
							// back does not return to it.
							PassengerApp.mobile = name;
							Login.this.sendBroadcast( new Intent("com.bind.cast"));
							Intent intent = new Intent();
							intent.setClass( context, TabGroup.class);
							intent.putExtra("index", 0);
							startActivity( intent);
							Login.this.finish();
						}
						public void complete() {
							super.complete();
							dialog.dismiss();
						}
					});
				}
			}
		});
	}
	
	protected void onStart(){
		super.onStart();
		// A new adapter is opened on every start because onStop closes it; the login callback
		// writes through this one.
		session = new SessionAdapter( context);
		String name = session.get( _SAVE_NAME_ROW);
		String password = session.get( _SAVE_PWD_ROW);
		if( name == null || password == null || "".equals(name) || "".equals(password)){
			TelephonyManager telephonyManager = null;
			try {
				telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE);
				name = telephonyManager.getLine1Number();
				// A 14-character number is cut to its last 11 characters by dropping the first
				// three.
				if( name.length() == 14){
					name = name.substring(3, name.length());
				}
				password = "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		nameText.setText(name);
		pwdText.setText(password);
	}
	
	protected void onStop(){
		super.onStop();
		session.close();
	}

	/********************************
	 * 初始化数据
	 ********************************/
	private void initData() {
		new Thread() {
			public void run() {
				super.run();
				handler.postDelayed(updateThread, 500);
			}
		}.start();
	}

	Handler handler = new Handler();
	Runnable updateThread = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			intent.setClass(context, TabGroup.class);
			intent.putExtra("index", 0);
			Login.this.startActivity(intent);
		}
	};
}
