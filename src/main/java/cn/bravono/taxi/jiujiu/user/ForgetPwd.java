/*
 * First step of password recovery: takes a phone number, checks it, and asks the server for a
 * verification code of type CODE_TYPE. On success it opens ForgetPwd2 for a result, and it closes
 * itself only when that screen reports isSuccess, so a user who backs out of step two lands here
 * again. When the server answers with error code 1, a dialog instead offers to send the number on
 * to Register. The phone field is prefilled from the "phone" extra, which Login fills from its
 * name field.
 */
package cn.bravono.taxi.jiujiu.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 忘记密码步骤一，获取手机
 * */
public class ForgetPwd extends Activity {
	private ForgetPwd context;
	private ImageButton titleBack;
	private EditText nameText;
	private TextView titleName;
	private Button getCode;
	/**
	 * Passed to getCode here and again by ForgetPwd2 when it asks for a new code, so both requests
	 * are of the same type.
	 */
	static public final int CODE_TYPE = 2;
	/**
	 * Serves as both the request code and the result code: ForgetPwd2 sets it as its result code,
	 * and onActivityResult requires both to match.
	 */
	static public final int INTENT_CODE = 100020;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.forget_pwd);
		context = this;
		nameText = (EditText) findViewById(R.id.forget_name);
		getCode = (Button) findViewById(R.id.forget_btn);
		Intent intent = this.getIntent();
		nameText.setText(intent.getStringExtra("phone"));
		titleBack = (ImageButton)this.findViewById(R.id.title_back);
		titleName = (TextView)this.findViewById(R.id.title_name);
		titleName.setText(R.string.forget_pwd);
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.getCode.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				final String name = nameText.getText().toString();
				// The pattern comes from a string resource and must match the whole input, because
				// matches() is used. The empty check below runs first, so a blank field gets its
				// own hint.
				Pattern pat = Pattern.compile(getString(R.string.phone_expression));
				Matcher mat = pat.matcher(name);
				if("".equals( name)){
					Toast.show(context, getString(R.string.null_name_hint), Toast.LENGTH_LONG);
				}else if(!mat.matches()){
					Toast.show(context, getString(R.string.phone_illegal_hint), Toast.LENGTH_LONG);
				}else{
					PassengerApp.datas.getCode(name,CODE_TYPE, new LoadCallback<String>(){
						// While the request runs, the button is unclickable and relabelled so the
						// user cannot send a second code request; complete restores it.
						public void onStart(){
							super.onStart();
							getCode.setClickable( false);
							getCode.setBackgroundResource( R.drawable.btn_sel);
							getCode.setText(R.string.now_get_verifycode);
						}
						public void complete(){
							super.complete();
							getCode.setClickable( true);
							getCode.setBackgroundResource( R.drawable.btn_bg);
							getCode.setText(R.string.register_get_verifycode);
						}
						public void error(Throwable e) {
							// Only ETException carries a server error code; any other throwable is
							// reported as a connection problem.
							if(e instanceof ETException){
								ETException et = (ETException)e;
								// Code 1 is handled as an unregistered account: instead of a
								// toast, the user gets a dialog offering to register with the
								// number already typed.
								if( et.errorCode == 1){
									View layoutDialog  = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
									TextView con = (TextView)layoutDialog.findViewById(R.id.dialog_message);
									Button disDialog = (Button) layoutDialog.findViewById(R.id.dialog_cancel);
									Button toRegister =  (Button) layoutDialog.findViewById(R.id.dialog_confirm);
									con.setText(R.string.account_is_not_registered);
									toRegister.setText(R.string.register);
									layoutDialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
									// The dialog is built on the application context rather than
									// on the activity, so its window is given the system alert
									// type before it is shown.
									final AlertDialog dialog = new AlertDialog.Builder(getApplicationContext()).create();
									dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
									dialog.setView( layoutDialog);
									WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
									params.width = WindowManager.LayoutParams.MATCH_PARENT;
									params.height = WindowManager.LayoutParams.WRAP_CONTENT;
									dialog.getWindow().setAttributes(params);
									dialog.show();
									disDialog.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View arg0) {
											dialog.dismiss();
										}
									});
									toRegister.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View arg0) {
											// Register receives the same number through the phone
											// extra, and this screen is finished so that going
											// back from Register skips it.
											dialog.dismiss();
											Intent intent = new Intent();
											intent.setClass(context, Register.class);
											intent.putExtra("phone", name);
											ForgetPwd.this.startActivity(intent);
											ForgetPwd.this.finish();
										}
									});
								}else{
									Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
								}
							}else{
								Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
							}
							
						}
						@Override
						public void handle(String param) {
							Intent intent = new Intent();
							intent.setClass(context, ForgetPwd2.class);
							intent.putExtra("phone", name);
							// Started for a result so that a successful reset in step two can
							// close this screen too.
							ForgetPwd.this.startActivityForResult(intent, INTENT_CODE);
						}
					});
				}
			}
		});
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(INTENT_CODE == requestCode && INTENT_CODE == resultCode){
			// getBooleanExtra defaults to false, so a result without the flag leaves this screen
			// open.
			boolean isSuccess = data.getBooleanExtra("isSuccess", false);
			if(isSuccess){
				this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
