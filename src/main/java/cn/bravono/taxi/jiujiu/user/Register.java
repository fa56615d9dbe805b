/*
 * Lets a new passenger request an SMS verification code and submit a registration form. Tapping
 * the code button checks the mobile number and locks it. It then starts a once-per-second
 * countdown on the button, schedules a timeout alongside it and asks PassengerApp.datas to send
 * the code; a failed request undoes all of that. While the screen is started, an
 * SMSBroadcastReceiver fills the code field from incoming texts. The register button checks the
 * fields in a fixed order and, on success, stores the credentials in the session opened in onStart
 * and closes the screen. Config.codeFail is shared state: each code request clears it, and while
 * it is set it blocks registration and makes the receiver ignore texts.
 */
package cn.bravono.taxi.jiujiu.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.four.WebActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends Activity {

	private Register context;
	private SessionAdapter session;
	
	private ImageButton titleBack;
	private Button titleBtn;
	private TextView titleName;
	
	private EditText mobileText;
	private EditText pwdText;
	private EditText pwd2Text;
	private EditText codeText;
	private EditText emailText;

	private EditText nameText;
	private RadioGroup sexGroup;
	private TextView agreement;

	private Button registerBtn;
	private Button codeBtn;

	/**
	 * Length of the code countdown in seconds; also the delay, times 1000 ms, before
	 * checkCodeTimeout runs.
	 */
	public static final int CUTDOWN_TIME = 300;
	public static final int CODE_TYPE = 1;
	
	private SMSBroadcastReceiver smsReceiver;
	private CheckCodeTimeout checkCodeTimeout; 

	/**
	 * Created while the activity is built on the main thread, so the countdown and timeout
	 * runnables run there and may touch views.
	 */
	Handler handler = new Handler();

	/**
	 * Seconds left on the button; reset to CUTDOWN_TIME when the countdown ends or the code
	 * request fails.
	 */
	private int count = CUTDOWN_TIME;
	Runnable codeRunnable = new Runnable() {
		@Override
		public void run() {
			// Shows the count before decrementing it, so the button reads 300 down to 1; after 1
			// is shown, count becomes 0 and the button reverts instead of rescheduling.
			codeBtn.setText(getString(R.string.verifycode_countdown, count));
			count--;
			if (count > 0) {
				handler.postDelayed(this, 1000);
			} else {
				codeBtn.setBackgroundResource(R.drawable.btn_bg);
				codeBtn.setText(R.string.register_get_verifycode);
				mobileText.setEnabled(true);
				count = CUTDOWN_TIME;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.user_register);

		context = this;
		// Built before any click so that refreshTime can be called on each code request.
		checkCodeTimeout = new CheckCodeTimeout(handler, CUTDOWN_TIME);
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleBtn = (Button) findViewById(R.id.title_btn);
		titleName = (TextView) findViewById(R.id.title_name);
		mobileText = (EditText) findViewById(R.id.register_name);
		pwdText = (EditText) findViewById(R.id.register_pwd);
		pwd2Text = (EditText) findViewById(R.id.register_pwd2);
		codeText = (EditText) findViewById(R.id.register_verifycode);
		nameText = (EditText) findViewById(R.id.register_user_name);
		emailText = (EditText) findViewById(R.id.register_user_email);
		sexGroup = (RadioGroup) findViewById(R.id.register_user_sex);
		agreement = (TextView) findViewById(R.id.agreement);
		
		registerBtn = (Button) findViewById(R.id.register_btn);
		codeBtn = (Button) findViewById(R.id.register_get_verifycode);

		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
		
		titleBtn.setVisibility(View.GONE);
		titleName.setText(R.string.register);

		try {
			// 自动填入手机号
			String phone = this.getIntent().getStringExtra("phone");
			// A missing or empty extra falls back to the device's own line number.
			if (phone == null || "".equals(phone)) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				phone = telephonyManager.getLine1Number();
			}
			// A 14-character value drops its first 3 characters, e.g. a 3-character prefix plus 11
			// digits leaves the 11 digits; any exception during prefill is only printed and leaves
			// the field unfilled.
			if (phone.length() == 14) {
				phone = phone.substring(3, phone.length());
			}
			mobileText.setText(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}

		agreement.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,WebActivity.class);
				intent.putExtra("source", 1);
				context.startActivity(intent);
			}
			
		});
		
		codeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the button shows its idle label, so taps during the countdown,
				// whose text differs, are ignored.
				if (getString(R.string.register_get_verifycode).equals(
						codeBtn.getText().toString())) {
					String mobile = mobileText.getText().toString();
					Pattern pattern = Pattern
							.compile(getString(R.string.phone_expression));
					Matcher matcher = pattern.matcher(mobile);
					if (!"".equals(mobile) && mobile != null) {
						if (!matcher.matches()) {
							Toast.show(context,
									getString(R.string.phone_illegal_hint),
									Toast.LENGTH_LONG);
						} else {
							codeBtn.setBackgroundResource(R.drawable.btn_sel);
							mobileText.setEnabled(false);
							// Clearing the shared flag lets the SMS receiver fill the field and
							// lets registration go ahead for this new code.
							Config.codeFail = false;

							// The timeout is re-armed and posted to run CUTDOWN_TIME seconds from
							// now, the same span as the visible countdown.
							checkCodeTimeout.refreshTime();
							handler.postDelayed(checkCodeTimeout,
									CUTDOWN_TIME * 1000);
							
							// Starts the countdown after 100 ms; codeRunnable then reposts itself
							// every second.
							handler.postDelayed(codeRunnable, 100);

							PassengerApp.datas.getCode(mobile, CODE_TYPE,
									new LoadCallback<String>() {
										@Override
										public void error(Throwable e) {
											if (e instanceof ETException) {
												Toast.show(context,
														e.getMessage(),
														Toast.LENGTH_LONG);
											} else {
												Toast.show(context,
														getString(R.string.connect_exception_prompt),
														Toast.LENGTH_LONG);
											}
											// No code was sent: the countdown and its timeout end,
											// and the next request starts them afresh.
											handler.removeCallbacks(codeRunnable);
											handler.removeCallbacks(checkCodeTimeout);
											count = CUTDOWN_TIME;
											codeBtn.setBackgroundResource(R.drawable.btn_bg);
											codeBtn.setText(R.string.register_get_verifycode);
											mobileText.setEnabled(true);
										}
										@Override
										public void handle(String param) {
											Log.i(" register get code ", param);
										}
										
										@Override
										public void complete() {
											super.complete();
										}
										
									});
						}
					} else {
						Toast.show(context,
								getString(R.string.null_name_hint),
								Toast.LENGTH_LONG);
					}
				}
			}
		});

		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobile = mobileText.getText().toString();
				String pwd = pwdText.getText().toString();
				String pwd2 = pwd2Text.getText().toString();
				String code = codeText.getText().toString();
				String name = nameText.getText().toString();
				// Stays null if neither radio button is checked and is then sent as null; man maps
				// to "1", woman to "2".
				String sex = null;
				String email = emailText.getText().toString().trim();
				
				switch (sexGroup.getCheckedRadioButtonId()) {
				case R.id.register_user_man:
					sex = 1 + "";
					break;
				case R.id.register_user_woman:
					sex = 2 + "";
					break;
				}
				Pattern pattern = Pattern.compile(getString(R.string.phone_expression));
				Matcher matcher = pattern.matcher(mobile);

				// Checks run in this order and only the first failure is shown, so an empty field
				// is reported before a malformed email, mismatched passwords or a bad phone
				// number.
				if (mobile == null || "".equals(mobile.trim())) {
					Toast.show(context,
							getString(R.string.null_name_hint),
							Toast.LENGTH_LONG);
				} else if (code == null || "".equals(code.trim())) {
					Toast.show(context,
							getString(R.string.null_verifycode_hint),
							Toast.LENGTH_LONG);
				} else if (pwd == null || "".equals(pwd)) {
					Toast.show(context,
							getString(R.string.null_pwd_hint),
							Toast.LENGTH_LONG);
				} else if (pwd2 == null || "".equals(pwd2)) {
					Toast.show(context,
							getString(R.string.null_pwd2_hint),
							Toast.LENGTH_LONG);
				} else if (name == null || "".equals(name.trim())) {
					Toast.show(context,
							getString(R.string.null_user_name_hint),
							Toast.LENGTH_LONG);
				} else if (email == null || "".equals(email.trim())) {
					Toast.show(context,
							getString(R.string.null_user_email_hint),
							Toast.LENGTH_LONG);
				}else if (!isEmail(email)) {
					Toast.show(context,
							getString(R.string.null_user_email_illegal),
							Toast.LENGTH_LONG);
				} else if (!pwd.equals(pwd2)) {
					Toast.show(context,
							getString(R.string.pwd_inconsistent),
							Toast.LENGTH_LONG);
				} else if (!matcher.matches()) {
					Toast.show(context,
							getString(R.string.phone_illegal_hint),
							Toast.LENGTH_LONG);
				} else if (pwd.length() < 6 || pwd.length() > 16) {
					Toast.show(context,
							getString(R.string.pwd_length_error),
							Toast.LENGTH_LONG);
				} else if (Config.codeFail) {
					Toast.show(context,
							getString(R.string.verifycode_fail_hint),
							Toast.LENGTH_LONG);
				} else {
					final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.submit_wait));
					// Stored app-wide before the request, so it stays set even if registration
					// fails.
					PassengerApp.mobile=mobile;
					PassengerApp.datas.register(mobile, code, name, email, sex, pwd,new LoadCallback<String>(){
						@Override
						public void error(Throwable e) {
							if (e instanceof ETException) {
								Toast.show(context,
										e.getMessage(),
										Toast.LENGTH_LONG);
							} else {
								Toast.show(context,
										getString(R.string.connect_exception_prompt),
										Toast.LENGTH_LONG);
							}
						}
						@Override
						public void handle(String str) {
							Toast.show(context,str,
									Toast.LENGTH_LONG);
							
							// Relies on the session opened in onStart and not yet closed by
							// onStop.
							session.set("name", mobile);
							session.set("password", pwd);
							session.set("username", name);
							context.finish();
						}
						
						@Override
						public void complete() {
							super.complete();
							// The progress dialog opened above is dismissed only here.
							dialog.dismiss();
						}
						
					});
				}
			}
		});
	}


	@Override
	protected void onStart() {
		super.onStart();

		// A new session is opened on every start and closed in onStop.
		session = new SessionAdapter(context);

		// 监听短信验证码
		smsReceiver = new SMSBroadcastReceiver(codeText);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Highest priority, and the BROADCAST_SMS permission means only senders holding it can
		// deliver to this receiver.
		filter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(smsReceiver, filter,
				"android.permission.BROADCAST_SMS", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; each start builds a fresh receiver bound to
		// codeText.
		this.unregisterReceiver(smsReceiver);
		session.close();
	}

	@Override
	protected void onDestroy() {
		// The countdown and the code timeout end with the screen.
		handler.removeCallbacks(codeRunnable);
		handler.removeCallbacks(checkCodeTimeout);
		super.onDestroy();
	}
	
	public static boolean isEmail(String strEmail) {
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(strPattern);  
        Matcher m = p.matcher(strEmail);  
		return m.find();
	}
}
