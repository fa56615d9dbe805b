/*
 * Collects a credit card's number, security code, expiry, holder ID, name and phone for the bank
 * code given in the "bankNum" intent extra, and posts them to the card-binding endpoint. onCreate
 * reads that extra, shows the matching bank icon and wires the title buttons. The submit button
 * runs doBind, which reads every field, lets check stop at the first invalid one, and only then
 * calls bindCard. bindCard sends the request asynchronously. On a zero error code it broadcasts
 * "com.bind.cast", shows the server's message and closes the screen; otherwise it shows a retry
 * toast and stays open.
 */
package cn.bravono.taxi.jiujiu.three;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.Listenter.SelectedYearMonthListenter;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class CreditCardBind extends BaseActivity {
	private ImageButton titleBack;
	private TextView titleName;
	private Button btnSubmit;

	private EditText etCreditCardNumber;
	private EditText etSafeCode;
	private EditText etIdentityNumber;
	private EditText etName;
	private EditText etPhoneNumber;
	private TextView tvLimitDate;

	/**
	 * Bank code from the launching intent, used both for the icon lookup and for the request in
	 * bindCard. It is null when the extra is absent.
	 */
	private String mBankNum;

	private View tmpView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_card_bind);
		mBankNum = getIntent().getStringExtra("bankNum");
		tmpView = findViewById(R.id.tmp_view);
		ImageView ivBankIcon = (ImageView) findViewById(R.id.credit_card_bind_bankicon);
		// getResId yields 0 for an unknown or null code, so the image view then gets resource id 0
		// instead of a bank icon.
		ivBankIcon.setImageResource(getResId(mBankNum));
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText("信用卡信息");
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSubmit = (Button) findViewById(R.id.title_btn);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setText("完成");
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBind();
			}
		});

		etCreditCardNumber = (EditText) findViewById(R.id.credit_card_bind_et_number);
		etSafeCode = (EditText) findViewById(R.id.credit_card_bind_et_safecode);
		etIdentityNumber = (EditText) findViewById(R.id.credit_card_bind_et_identity_number);
		etName = (EditText) findViewById(R.id.credit_card_bind_et_name);
		etPhoneNumber = (EditText) findViewById(R.id.credit_card_bind_et_phone);

		tvLimitDate = (TextView) findViewById(R.id.credit_card_bind_tv_bank);
		// The listener is handed the expiry TextView to fill in. bindCard expects the text left
		// there to be a month and a year separated by a slash.
		tvLimitDate.setOnClickListener(new SelectedYearMonthListenter(this,
				tmpView, tvLimitDate));
	}

	/**
	 * Maps a bank code to its icon by exact string comparison. The literal is the receiver of
	 * equals, so a null code falls through every branch and, like any unmatched code, returns 0.
	 */
	private int getResId(String bankNum) {
		int resId = 0;
		if ("PSBCCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_psbccredit;
		} else if ("SDBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_szfzcredit;
		} else if ("CMBCCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_cmbccredit;
		} else if ("BSBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_bsbcredit;
		} else if ("BCCBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_bccbcredit;
		} else if ("BOSHCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_boshcredit;
		} else if ("CMBCHINACREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_cmbchinacredit;
		} else if ("ECITICCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_reiticcredit;
		} else if ("SPDBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_spdcredit;
		} else if ("CIBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_xycredit;
		} else if ("HXBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_hxcredit;
		} else if ("ABCCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_abccredit;
		} else if ("GDBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_gdbcredit;
		} else if ("ICBCCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_icbccredit;
		} else if ("BOCCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_boccredit;
		} else if ("BOCOCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_bococredit;
		} else if ("CCBCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_ccbcredit;
		} else if ("PINGANCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_pabcredit;
		} else if ("EVERBRIGHTCREDIT".equals(bankNum)) {
			resId = R.drawable.ic_bank_gdcredit;
		}
		return resId;
	}

	/**
	 * Reads all fields at click time; nothing is sent unless check accepts every one of them.
	 */
	private void doBind() {
		String creditCardNum = etCreditCardNumber.getText().toString();
		String safeCode = etSafeCode.getText().toString();
		String limitDate = tvLimitDate.getText().toString();
		String identityNum = etIdentityNumber.getText().toString();
		String name = etName.getText().toString();
		String phoneNum = etPhoneNumber.getText().toString();

		if (check(creditCardNum, safeCode, limitDate, identityNum, name,
				phoneNum)) {
			bindCard(mBankNum, creditCardNum, safeCode, limitDate,
					identityNum, name, phoneNum);
		}
	}

	/**
	 * Combines the logged-in user's id and mobile from PassengerApp with the entered card data and
	 * posts them asynchronously. The handler callbacks, not this method, report the outcome.
	 */
	private void bindCard(String bankNum, String cardNum, String safeCode,
			String limitDate, String identityNum, String name, String phoneNum) {
		// For expiry text "a/b", a is sent as expireMonth and b as expireYear. Text without a
		// slash leaves only date[0], so reading date[1] throws inside the try below; the exception
		// is printed and no request is sent.
		String[] date = limitDate.split("/");
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			RequestParams params = new RequestParams("customerId",
					PassengerApp.userId);
			params.put("customerMobile", PassengerApp.mobile);
			params.put("bankNum", bankNum);
			params.put("creditCardNum", cardNum);
			params.put("cvv", safeCode);
			params.put("expireYear", date[1]);
			params.put("expireMonth", date[0]);
			params.put("idCardNum", identityNum);
			params.put("customerName", name);
			params.put("phone", phoneNum);
			client.post(Config.CREDIT_CARD_BIND_URL, params,
					new AsyncHttpResponseHandler() {
						// The progress dialog opened here is closed in onFinish, which the library
						// runs after both success and failure.
						@Override
						public void onStart() {
							showMyDialog("请稍后，信用卡绑定中...");
						}

						@Override
						public void onFinish() {
							dismissMyDialog();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject result = new JSONObject(content);
								// A zero "error" field means the bind succeeded. The broadcast
								// lets receivers registered for "com.bind.cast" react, the toast
								// shows the server's "datas" text, and finish closes this screen.
								// Any other value keeps the form open for another try.
								if (result.getInt("error") == 0) {
									sendBroadcast(new Intent("com.bind.cast"));
									Toast.show(context,
											result.getString("datas"),
											Toast.LENGTH_SHORT);
									finish();
								} else {
									Toast.show(context, "信用卡绑定失败，请重试",
											Toast.LENGTH_SHORT);
								}
							} catch (Exception e) {
								// A body that is not JSON, or that lacks "error" or "datas", ends
								// here with the same retry toast as a non-zero error.
								e.printStackTrace();
								Toast.show(context, "信用卡绑定失败，请重试",
										Toast.LENGTH_SHORT);
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							// Network and HTTP failures also end in the generic retry toast, and
							// the form stays open.
							error.printStackTrace();
							Toast.show(context, "信用卡绑定失败，请重试",
									Toast.LENGTH_SHORT);
						}
					});
		} catch (Exception e) {
			// Only exceptions thrown while building the params or starting the post reach here.
			// Timeout and connection errors get their own string-resource prompts; anything else
			// is only printed.
			if (e instanceof SocketTimeoutException) {
				Toast.show(context,
						context.getString(R.string.socket_timeout_exception_prompt),
						Toast.LENGTH_SHORT);
			} else if (e instanceof ConnectException) {
				Toast.show(context,
						context.getString(R.string.connect_exception_prompt),
						Toast.LENGTH_SHORT);
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Validates in a fixed order and stops at the first failure, showing one toast for it. For
	 * example, a 15-character card number reports the card error even if every other field is
	 * empty. The card number must be exactly 16 characters and the security code exactly 3; only
	 * length is checked, not digits. The remaining fields need only be non-empty.
	 */
	private boolean check(String creditCardNum, String safeCode,
			String limitDate, String identityNum, String name, String phoneNum) {
		if (TextUtils.isEmpty(creditCardNum) || creditCardNum.length() != 16) {
			Toast.show(context, "请输入正确的16位信用卡号", Toast.LENGTH_SHORT);
			return false;
		} else if (TextUtils.isEmpty(safeCode) || safeCode.length() != 3) {
			Toast.show(context, "请输入3位安全验证码", Toast.LENGTH_SHORT);
			return false;
		} else if (TextUtils.isEmpty(limitDate)) {
			Toast.show(context, "请设置有效期", Toast.LENGTH_SHORT);
			return false;
		} else if (TextUtils.isEmpty(identityNum)) {
			Toast.show(context, "身份证号码不能为空", Toast.LENGTH_SHORT);
			return false;
		} else if (TextUtils.isEmpty(name)) {
			Toast.show(context, "持卡人姓名不能为空", Toast.LENGTH_SHORT);
			return false;
		} else if (TextUtils.isEmpty(phoneNum)) {
			Toast.show(context, "手机号不能为空", Toast.LENGTH_SHORT);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows a centred custom title over a plain list and passes the chosen string to callback. Any
	 * exception while building the dialog is printed, and no dialog appears.
	 */
	public void showDlgList(Context context, String title, final String[] items,
			final Callback<String> callback) {
		try {
			TextView tvTitle = new TextView(context);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextSize(24);
			tvTitle.setPadding(0, 10, 0, 10);
			tvTitle.setText(title);
			new AlertDialog.Builder(context).setCustomTitle(tvTitle)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							callback.handle(items[which]);
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
