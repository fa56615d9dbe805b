/*
 * Lets the user pick a card-issuing bank, then opens CreditCardBind for it. onCreate turns two
 * parts of the agreement text into clickable links and wires the back button, the bank selector
 * and the submit button, then starts getCreditBankList. That request fills bankDatas through
 * extractBanks; until it succeeds, the selector only shows a toast. Picking a bank puts its name
 * in tvSelectedBank and its code in that view's tag, and bindCreditCard forwards the tag as the
 * "bankNum" extra.
 */
package cn.bravono.taxi.jiujiu.three;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.four.WebActivity;
import cn.bravono.taxi.jiujiu.three.bean.Bank;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardSelected extends BaseActivity {
	private ImageButton titleBack;
	private TextView titleName;
	private Button btnSubmit;
	private TextView tvProtocol;
	private TextView tvSelectedBank;

	/**
	 * Null until the first successful bank-list response. A response with a non-zero error or
	 * unparseable JSON leaves it unchanged.
	 */
	private Bank[] bankDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_card_selected);
		initTextLink();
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
		btnSubmit = (Button) findViewById(R.id.credit_cardselected_btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindCreditCard();
			}
		});

		tvSelectedBank = (TextView) findViewById(R.id.credit_card_selected_tv_bank);
		findViewById(R.id.credit_card_selecting).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Covers both cases: the list has not loaded yet, or the list came back
						// empty from the server or from failed parsing in extractBanks.
						if (bankDatas == null || bankDatas.length == 0) {
							Toast.makeText(CreditCardSelected.this, "没有可选银行，请返回后重试！",
									Toast.LENGTH_LONG).show();
						} else {
							showDlgList(CreditCardSelected.this, "选择银行",
									bankDatas, new Callback<Bank>() {

										@Override
										public void handle(Bank param) {
											// The name is what the user sees and what
											// bindCreditCard tests. The code is kept in the tag so
											// that it stays paired with the chosen bank.
											tvSelectedBank.setText(param
													.getBankName());
											tvSelectedBank.setTag(param.getBankCode());
										}
									});
						}
					}
				});
		getCreditBankList();
	}

	/**
	 * A non-empty label is taken to mean a bank was chosen, because the dialog callback sets the
	 * label and the tag together. The tag goes through String.valueOf and is sent as "bankNum".
	 * Finishing here removes this screen from the back stack, so leaving CreditCardBind does not
	 * return to it.
	 */
	private void bindCreditCard() {
		String bankName = tvSelectedBank.getText().toString();
		if (TextUtils.isEmpty(bankName)) {
			Toast.makeText(this, "请先选择银行", Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(this, CreditCardBind.class);
			i.putExtra("bankNum", String.valueOf(tvSelectedBank.getTag()));
			startActivity(i);
			finish();
		}
	}

	/**
	 * Dialog rows come from extractBankName in array order, so the clicked index which points to
	 * the same Bank in items. Exceptions while building the dialog are printed, and nothing is
	 * shown.
	 */
	public void showDlgList(Context context, String title, final Bank[] items,
			final Callback<Bank> callback) {
		try {
			TextView tvTitle = new TextView(context);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextSize(24);
			tvTitle.setPadding(0, 10, 0, 10);
			tvTitle.setText(title);
			new AlertDialog.Builder(context)
					.setCustomTitle(tvTitle)
					.setItems(extractBankName(items),
							new DialogInterface.OnClickListener() {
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

	private String[] extractBankName(Bank[] banks) {
		String[] bankNames = new String[banks.length];
		for (int i = 0; i < banks.length; ++i) {
			bankNames[i] = banks[i].getBankName();
		}
		return bankNames;
	}

	/**
	 * Offsets 23–35 and 36–43 are character positions in the layout's text. Each range is coloured
	 * red and, when tapped, opens WebActivity with source 2 or 3 respectively. If the text
	 * changes, these ranges must move with it, and text shorter than 43 characters makes setSpan
	 * throw.
	 */
	private void initTextLink() {
		tvProtocol = (TextView) findViewById(R.id.credit_card_tv_protocol);
		tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());// 设置文本可点击
		String text = tvProtocol.getText().toString();
		SpannableString sp = new SpannableString(text);
		ClickableSpan clickableSpanServiceAgreement = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(CreditCardSelected.this,
						WebActivity.class);
				intent.putExtra("source", 2);
				startActivity(intent);
			}
		};
		sp.setSpan(clickableSpanServiceAgreement, 23, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan clickableSpanPayAuthorization = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(CreditCardSelected.this,
						WebActivity.class);
				intent.putExtra("source", 3);
				startActivity(intent);
			}
		};
		sp.setSpan(clickableSpanPayAuthorization, 36, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ForegroundColorSpan colorSpanServiceAgreement = new ForegroundColorSpan(Color.RED);
		sp.setSpan(colorSpanServiceAgreement, 23, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan colorSpanPayAuthorization = new ForegroundColorSpan(Color.RED);
		sp.setSpan(colorSpanPayAuthorization, 36, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvProtocol.setText(sp);
	}

	/**
	 * Posts with no parameters. onStart and onFinish open and close the progress dialog around the
	 * request.
	 */
	private void getCreditBankList() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Config.CREDIT_CARD_BANKS_URL, null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						showMyDialog();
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
							// On a zero error code the "datas" array replaces bankDatas; otherwise
							// the server's "errormsg" is shown. Parse errors are only printed,
							// which leaves bankDatas as it was.
							if (result.getInt("error") == 0) {
								bankDatas = extractBanks(result
										.getJSONArray("datas"));
							} else {
								Toast.makeText(CreditCardSelected.this,
										result.getString("errormsg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Timeouts and refused connections get their own prompts. Other failures
						// are only printed, so the user sees nothing and the selector keeps
						// reporting that no banks are available.
						if (error instanceof SocketTimeoutException) {
							cn.bravono.taxi.jiujiu.common.Toast.show(CreditCardSelected.this,
									getString(R.string.socket_timeout_exception_prompt),
									cn.bravono.taxi.jiujiu.common.Toast.LENGTH_SHORT);
						} else if (error instanceof ConnectException) {
							cn.bravono.taxi.jiujiu.common.Toast.show(CreditCardSelected.this,
									getString(R.string.connect_exception_prompt),
									cn.bravono.taxi.jiujiu.common.Toast.LENGTH_SHORT);
						} else {
							error.printStackTrace();
						}
					}
				});
	}

	/**
	 * Turns each element into a Bank, using "bankName" for the label and "bankNum" for the code
	 * that CreditCardBind.getResId later matches. A null array yields an empty array. An element
	 * missing either key discards the whole result rather than returning a partial list.
	 */
	private Bank[] extractBanks(JSONArray array) {
		Bank[] banks = new Bank[0];
		if (array != null) {
			try {
				banks = new Bank[array.length()];
				for (int i = 0; i < array.length(); ++i) {
					Bank bank = new Bank();
					bank.setBankName(array.getJSONObject(i).getString("bankName"));
					bank.setBankCode(array.getJSONObject(i).getString("bankNum"));
					banks[i] = bank;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				banks = new Bank[0];
			}
		}
		return banks;
	}
}
