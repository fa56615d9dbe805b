/*
 * Shows the passenger's account page with a greeting, balance, credit-card binding state and
 * coupon count. Its rows open card selection, recharge, two WebActivity pages and the invoice
 * form. refreshDatas posts the mobile number to the account-query URL for the balance and asks
 * PassengerApp.datas for the coupon count. bindReceiver is registered in onCreate and unregistered
 * in onDestroy, and on each BIND_ACTION broadcast it reruns refreshDatas and reloads the profile.
 * onStart opens the SessionAdapter that onStop closes; the greeting is read from it, and the
 * receiver writes the user id and name into it.
 */
package cn.bravono.taxi.jiujiu.three;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.common.Window;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.four.WebActivity;
import cn.bravono.taxi.jiujiu.payment.Recharge;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Three extends FragmentActivity{

	/**
	 * The static field is set in onCreate to the latest instance; listeners, intents and toasts
	 * use it as their context.
	 */
	public static Three context;
	private SessionAdapter session;
	private String name;
	TextView my_info_user_name;
	TextView my_info_balance_value;
	TextView my_info_creditcard_value,my_info_account_creditcard_value;
	TextView my_info_coupon_value;
	/**
	 * A value of 1 means a card is bound. It starts at 0, so the card row asks for no confirmation
	 * until a load reports 1.
	 */
	private int bindCardState;
	/**
	 * The receiver in onCreate is registered for exactly this action string.
	 */
	public static final String BIND_ACTION = "com.bind.cast";

	/**
	 * Fired by BIND_ACTION broadcasts after a card binding, a login or a switch to this tab; it
	 * reloads balance and coupons, then the profile to update the card state and user id.
	 */
	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDatas();
			PassengerApp.datas.getPersonalInfoJSONObject(PassengerApp.mobile, new LoadCallback<JSONObject>() {
				@Override
				public void handle(JSONObject param) {
					try {
						// Only a response with error 0 is applied; anything else leaves the page
						// as it was.
						if(param.getInt("error")==0){
							JSONObject jsonObject = param.getJSONObject("datas");
							PassengerApp.userId = jsonObject.getLong("id");
							bindCardState=jsonObject.getInt("creditCardBind");
							// Any value other than 1 is shown as unbound.
							if(bindCardState==1){
								my_info_creditcard_value.setText("已绑定");
							}else{
								my_info_creditcard_value.setText("未绑定");
							}
							
							// The session is created in onStart, so these writes depend on onStart
							// having run before the broadcast arrives.
							session.set("userid", String.valueOf(PassengerApp.userId));
							// name holds the value read from the session in onStart. The profile
							// name replaces the greeting only when the session had none, and it is
							// saved so the next onStart finds it.
							if (TextUtils.isEmpty(name)) {
								String uname = jsonObject.getString("name");
								my_info_user_name.setText("欢迎您，"+uname);
								session.set("username", uname);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Registration comes before the views are looked up. A receiver registered this way is
		// called on the main thread, so onReceive cannot run before onCreate returns.
		registerReceiver(bindReceiver, new IntentFilter(BIND_ACTION));
		
		this.setContentView(R.layout.three);
		
		context=this;
		my_info_user_name=(TextView) findViewById(R.id.my_info_user_name);
		my_info_balance_value=(TextView) findViewById(R.id.my_info_balance_value);
		my_info_creditcard_value=(TextView) findViewById(R.id.my_info_creditcard_value);
		my_info_coupon_value=(TextView) findViewById(R.id.my_info_coupon_value);
		my_info_account_creditcard_value=(TextView) this.findViewById(R.id.my_info_account_creditcard_value);
		
		this.findViewById(R.id.my_info_layout_account_creditcard).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rebinding asks for confirmation only when a card is already bound; otherwise the
				// selection screen opens at once.
				if(bindCardState==1){
					Window.confirm(context, "温馨提示", "您已经绑定信用卡，确定要重新绑定？", new Callback<Object>() {
						
						@Override
						public void handle(Object param) {
							selectCreditCard();
							
						}
					}, null, "确定", "取消");
					
				}else {
					selectCreditCard();
				}
				
			}
		});
		

		this.findViewById(R.id.my_info_layout_account_pay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,Recharge.class);
				context.startActivity(intent);
			}
		});
		
		this.findViewById(R.id.my_info_layout_account_coupon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,WebActivity.class);
				// The coupon and gift rows open the same WebActivity and differ only in the source
				// extra, 4 here and 5 below.
				intent.putExtra("source", 4);
				context.startActivity(intent);
			}
		});
		
		this.findViewById(R.id.my_info_layout_account_getgift).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,WebActivity.class);
				intent.putExtra("source", 5);
				context.startActivity(intent);
			}
		});
		
		this.findViewById(R.id.my_info_layout_other_note).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,MyInvoiceInfo.class);
				context.startActivity(intent);
			}
		});
		
		
		// The first load happens at creation; later reloads come only through bindReceiver.
		refreshDatas();
	}
	
	private void refreshDatas() {
		// The mobile number is sent as the userId parameter of the balance query.
		getUserAcct(PassengerApp.mobile);
		// This uses PassengerApp.userId as it stands now; the receiver updates it from the
		// profile, so it can change between calls.
		PassengerApp.datas.getYouHuiQuanAccount(PassengerApp.userId, new LoadCallback<JSONObject>() {

			@Override
			public void handle(JSONObject param) {
				try {
					if (param != null && param.getInt("error") == 0) {
						my_info_coupon_value.setText(String.valueOf(param.getInt("datas")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The card screen is started without a result, so nothing returns to this method.
	 */
	protected void selectCreditCard() {
		Intent i = new Intent(this,CreditCardSelected.class);
		startActivity(i);
	}

	/**
	 * A new SessionAdapter is opened on every start and closed in onStop. When the stored name is
	 * null or empty, the greeting falls back to the mobile number.
	 */
	protected void onStart() {
		super.onStart();
		session = new SessionAdapter(context);
		name = session.get("username");
		if("".equals(name)||name == null){
			my_info_user_name.setText("欢迎您，"+PassengerApp.mobile);
		}else{
			my_info_user_name.setText("欢迎您，"+name);
		}
	};

	protected void onStop() {
		super.onStop();
		session.close();
	};

	/**
	 * Parses the returned string as JSON and greets the user with its mobile field.
	 */
	private void getUserInfo(String uId) {
		PassengerApp.datas.getPersonalInfo(uId, new LoadCallback<String>() {

			@Override
			public void error(Throwable e) {
				if(e instanceof ETException){
				}
			}

			@Override
			public void handle(String param) {
				try {
					JSONObject jobj = new JSONObject(param);
					my_info_user_name.setText("欢迎您，"+jobj.getString("mobile"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void complete() {
				super.complete();
			}

		});
	}
	
	/**
	 * A new client is created per call and the post is asynchronous. The catch block therefore
	 * only sees exceptions raised while submitting the request; network failures arrive in
	 * onFailure.
	 */
	public void getUserAcct(String uId) {
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			RequestParams params = new RequestParams("userId", uId);
			client.post(Config.ACCOUNT_QUERY_URL,
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
						}

						public void onFinish() {
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject result = new JSONObject(content);
								// The balance is shown as the raw curMoney string, only when error
								// is 0.
								if (result.getInt("error") == 0) {
									String acctBalance = result.getString("curMoney");
									my_info_balance_value.setText(acctBalance);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							error.printStackTrace();
						}
					});
		} catch (Exception e) {
			if(e instanceof SocketTimeoutException){
				Toast.show(context,
						context.getString(R.string.socket_timeout_exception_prompt),
						Toast.LENGTH_SHORT);
			}else if(e instanceof ConnectException){
				Toast.show(context,
						context.getString(R.string.connect_exception_prompt),
						Toast.LENGTH_SHORT);
			}else{
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Posts the customer id to the card-state URL and maps the bind field to bindCardState and the
	 * label, with 0 meaning unbound and any other value bound.
	 */
	private void checkCreditCardState(long uId){
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			RequestParams params = new RequestParams("customerId", uId);
			client.post(Config.CHECK_CREDITCARD_STATE_URL,
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
						}

						public void onFinish() {
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject result = new JSONObject(content);
								if (result.getInt("error") == 0) {
									//1（已绑定）/0（未绑定）
									bindCardState = result.getInt("bind");
									if(bindCardState==0){
										my_info_creditcard_value.setText("未绑定");
									}else{
										my_info_creditcard_value.setText("已绑定");
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e, String content) {
							super.onFailure(e, content);
							// On this path timeouts and connection errors become user toasts, and
							// any other failure is only logged.
							if(e instanceof SocketTimeoutException){
								Toast.show(context,
										context.getString(R.string.socket_timeout_exception_prompt),
										Toast.LENGTH_SHORT);
							}else if(e instanceof ConnectException){
								Toast.show(context,
										context.getString(R.string.connect_exception_prompt),
										Toast.LENGTH_SHORT);
							}else{
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so the receiver is removed
		// before the activity is torn down.
		unregisterReceiver(bindReceiver);
		super.onDestroy();
	}
}
