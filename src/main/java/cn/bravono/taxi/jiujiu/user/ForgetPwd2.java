/*
 * Second step of password recovery: reads the verification code and the new password twice, then
 * sends them to resetPwd with the phone number from the "phone" extra. Reaching this screen means
 * ForgetPwd has just requested a code. So onStart starts the resend countdown and the expiry check
 * at once and registers an SMS receiver that is given the code field; onStop undoes all three. The
 * button countdown and CheckCodeTimeout both run on the one handler field. On success, the result
 * ForgetPwd.INTENT_CODE with isSuccess true lets ForgetPwd close as well.
 */
package cn.bravono.taxi.jiujiu.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;

/*
 * 重置密码步骤二，设置密码
 * */
public class ForgetPwd2 extends Activity{

	private ForgetPwd2 context;
	private ImageButton titleBack;
	private TextView titleName;
	private String mobile = "";
	private EditText codeText;
	private EditText pwdText;
	private EditText pwd2Text;
	private Button codeBtn;
	private Button submitBtn;
	private SMSBroadcastReceiver smsReceiver;
	private CheckCodeTimeout checkCodeTimeout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.forget_pwd2);
		context = this;
		// Fires once, CUTDOWN_TIME seconds after each posting, and then sets Config.codeFail,
		// which the submit check reads.
		checkCodeTimeout = new CheckCodeTimeout( handler,Register.CUTDOWN_TIME);
		mobile = getIntent().getStringExtra("phone");
		titleBack = (ImageButton)this.findViewById(R.id.title_back);
		titleName = (TextView)this.findViewById(R.id.title_name);
		
		codeText = (EditText) this.findViewById(R.id.forget_verifycode);
		pwdText = (EditText) this.findViewById(R.id.forget_pwd);
		pwd2Text = (EditText) this.findViewById(R.id.forget_pwd2);
		codeBtn = (Button) this.findViewById(R.id.forget_get_code);
		submitBtn = (Button) this.findViewById(R.id.forget_submit);
		titleName.setText(R.string.forget_pwd);
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		// 获取验证码
		codeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text doubles as the state: a click sends a new request only when the
				// button shows the get-code label, which means no countdown is running.
				if( getString(R.string.register_get_verifycode).equals(codeBtn.getText().toString())){
					handler.postDelayed(codeRunnable, 100);
					codeBtn.setBackgroundResource(R.drawable.btn_sel);
					// Setting the check's counter back to one before posting keeps it a single
					// expiry check, CUTDOWN_TIME seconds from now.
					checkCodeTimeout.refreshTime();
					handler.postDelayed(checkCodeTimeout, Register.CUTDOWN_TIME * 1000);
					PassengerApp.datas.getCode(mobile,ForgetPwd.CODE_TYPE, new LoadCallback<String>(){
						// Only server errors are shown; other failures are silent here, and the
						// countdown keeps running either way.
						public void error(Throwable e) {
							if(e instanceof ETException){
								Toast.show( context, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
						public void handle(String param) {
						}
						public void complete(){
							super.complete();
						}
					});
				}
			}
		});
		// 提交
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = codeText.getText().toString();
				String pwd = pwdText.getText().toString();
				String pwd2 = pwd2Text.getText().toString();
				// Checks run in order and stop at the first failure: blank code (trimmed), empty
				// new password, empty confirmation, mismatch, length outside 6 to 16, then an
				// expired code. A 5-character password that matches its confirmation still fails
				// on length.
				if(null == code || "".equals(code.trim())){
					Toast.show(context, getString(R.string.null_verifycode_hint), Toast.LENGTH_LONG);
				}else if(null == pwd || "".equals(pwd)){
					Toast.show(context, getString(R.string.null_new_pwd_hint), Toast.LENGTH_LONG);
				}else if(null == pwd2 || "".equals(pwd2)){
					Toast.show(context, getString(R.string.null_pwd2_hint), Toast.LENGTH_LONG);
				}else if(!pwd.equals(pwd2)){
					Toast.show(context, getString(R.string.pwd_inconsistent), Toast.LENGTH_LONG);
				}else if(pwd.length() < 6 || pwd.length() > 16){
					Toast.show(context, getString(R.string.pwd_length_error), Toast.LENGTH_LONG);
				}else if( Config.codeFail){
					Toast.show( context,getString(R.string.verifycode_fail_hint),Toast.LENGTH_LONG);
				}else{
					// The progress dialog covers the form until complete dismisses it, whether the
					// reset succeeded or failed.
					final ProgressDialog dialog = ProgressDialog.show(context, "",getString(R.string.submit_wait));
					PassengerApp.datas.resetPwd(mobile, code, pwd, new LoadCallback<String>(){
						public void error(Throwable e) {
							if(e instanceof ETException){
								Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
						public void handle(String param) {
							Toast.show(context, param, Toast.LENGTH_LONG);
							Intent intent = new Intent();
							intent.putExtra("isSuccess", true);
							// ForgetPwd acts on this only because the result code, and not just
							// the extra, is INTENT_CODE.
							ForgetPwd2.this.setResult(ForgetPwd.INTENT_CODE, intent);
							ForgetPwd2.this.finish();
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
	@Override
	protected void onStop() {
		unregisterReceiver( smsReceiver);
		// onStart posts both again, so none is left running twice or after the screen.
		handler.removeCallbacks(codeRunnable);
		handler.removeCallbacks(checkCodeTimeout);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		handler.postDelayed(codeRunnable, 100);
		codeBtn.setBackgroundResource(R.drawable.btn_sel);
		checkCodeTimeout.refreshTime();
		handler.postDelayed(checkCodeTimeout, Register.CUTDOWN_TIME * 1000);
		smsReceiver = new SMSBroadcastReceiver( codeText);
		IntentFilter smsFilter = new IntentFilter();
		// Listens for incoming SMS at the highest priority; the receiver is handed codeText.
		smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED"); 
		smsFilter.setPriority(Integer.MAX_VALUE) ;  
		registerReceiver( smsReceiver, smsFilter);
	}
	
	Handler handler = new Handler();
	Runnable codeRunnable = new Runnable() {
		// Counts down once a second from CUTDOWN_TIME and writes each value into the button text.
		// With a count of 3 it shows 3, 2, 1, then restores the get-code label and background and
		// resets the count for the next run.
		int count = Register.CUTDOWN_TIME;
        public void run() {
            codeBtn.setText(getString(R.string.verifycode_countdown,count));
            count = count-1;
            if(count>0){
                handler.postDelayed(this, 1000);
            } else {
            	codeBtn.setBackgroundResource(R.drawable.btn_bg);
            	codeBtn.setText(R.string.register_get_verifycode);
            	count = Register.CUTDOWN_TIME;
            }
        }
    };
}
