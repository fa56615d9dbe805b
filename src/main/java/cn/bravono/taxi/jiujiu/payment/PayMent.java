/*
 * Lets a passenger pay for an order by Alipay, UnionPay or credit card, showing the total, account
 * balance, coupon and amount due taken from the launching Intent. Alipay and UnionPay first post a
 * recharge for the amount due. The server's rechargeId and requestStr then start a payment plugin.
 * The plugin's result, through mHandler for Alipay or onActivityResult for UnionPay, leads to
 * doPay, which settles orderId against the account. Credit card goes straight to creditPay in the
 * data layer, and mProgress is the one progress dialog these flows share, dismissed only in
 * closeProgress.
 */
package cn.bravono.taxi.jiujiu.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.bridera.alipay.util.BaseHelper;
import cn.com.bridera.alipay.util.MobileSecurePayHelper;
import cn.com.bridera.alipay.util.MobileSecurePayer;
import cn.com.bridera.alipay.util.ResultChecker;
import cn.com.bridera.upomppay.pay.Star_Upomp_Pay;
import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.three.CreditCardSelected;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PayMent extends BaseActivity {
	/**
	 * Holds this activity itself, so the anonymous listeners and HTTP handlers below can use it as
	 * their Context.
	 */
	private Activity context;
	private ImageButton titleBack;
	private TextView titleName;
	private TextView needMoney,totalMoney,accountMoney;
	
	private TextView tvYouhuiquan;
	private View yhqLayout,yhqImageview;
	
	private int coupon_amount;//可使用优惠券
	private int need_money;
	private int total_money;
	private int accout_money;// 账户余额
	
	private View alipay,unionpay,creditpay;
	
	private long orderId;
	/**
	 * At most one progress dialog at a time; closeProgress dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgress = null;
	
	/**
	 * Created on each Alipay click and reused by doAlipay, so doAlipay must only run after that
	 * click has set it, or the call on it fails.
	 */
	private MobileSecurePayHelper mspHelper = null;

	private Star_Upomp_Pay star;
	// 1为返回时直接关闭，否则返回TabGroup
	private int isColse;
	private boolean isMobileSpExist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_ment);
		context = this;
		// Registers the activity in the app-wide openList.
		PassengerApp.openList.add(context);
		
		Intent intent = getIntent();
		total_money = intent.getIntExtra("total_money", 0);
		need_money = intent.getIntExtra("need_money", 0);
		accout_money = intent.getIntExtra("account_money", 0);
		coupon_amount = intent.getIntExtra("coupon_amount", 0);
		isColse= intent.getIntExtra("isColse", 0);
		orderId = intent.getLongExtra("orderId", 0l);

		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		
		alipay = findViewById(R.id.ali_pay_btn);
		unionpay = findViewById(R.id.union_pay_btn);
		// An invisible view takes no touches, so the UnionPay listener set further down only fires
		// if this view is made visible again.
		unionpay.setVisibility(View.INVISIBLE);
		
		 titleBack.setVisibility(View.VISIBLE);
		 titleBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// isColse comes from the Intent extra of the same name and defaults to 0, so a
					// caller that omits it gets the TabGroup path.
					if(1==isColse){
						
					    finish();
					}else{
						Intent intent = new Intent();
						intent.setClass(context, TabGroup.class);
						intent.putExtra("index", 1);
						startActivity(intent);
					}
					
				} 
		     });
		 
		titleName.setText(R.string.selected_pay_type);

		totalMoney = (TextView) findViewById(R.id.pay_total_money);
		accountMoney = (TextView) findViewById(R.id.pay_account_money);
		needMoney = (TextView) findViewById(R.id.pay_need_money);
		
		tvYouhuiquan = (TextView) findViewById(R.id.tv_youhuiquan_money) ;
		yhqLayout = findViewById(R.id.layout_youhuiquan_money);
		yhqImageview =findViewById(R.id.iv_youhuiquan_money);
		
		totalMoney.setText(Html.fromHtml(context.getString(R.string.pay_total_money_hint,total_money)));
		needMoney.setText(Html.fromHtml(context.getString(R.string.pay_need_money_hint,need_money)));
		accountMoney.setText(Html.fromHtml(context.getString(R.string.pay_account_money_hint,accout_money)));
		
		accountMoney.setText(Html.fromHtml(context.getString(R.string.pay_account_money_hint,accout_money)));
		// With no coupon all three coupon views are hidden (GONE), so the bold style set below has
		// no visible effect on it.
		if(coupon_amount==0){
			
			tvYouhuiquan.setVisibility(View.GONE);
			yhqLayout.setVisibility(View.GONE);
			yhqImageview.setVisibility(View.GONE);
		}else{
			tvYouhuiquan.setText(Html.fromHtml(context.getString(R.string.pay_youhuiquan_money_hint,coupon_amount)));
			
		}
		
		tvYouhuiquan.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		totalMoney.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		accountMoney.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		needMoney.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		
		alipay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mspHelper = new MobileSecurePayHelper(context);
				isMobileSpExist = mspHelper.detectMobile_sp(); 
				// doRecharge is only reached when the secure-pay component is detected; otherwise
				// the click does nothing here.
				if(isMobileSpExist)
					doRecharge(PassengerApp.mobile,need_money,1);
			}
		});
		
		
		creditpay = findViewById(R.id.credit_pay_btn);
		creditpay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					doCreditPay(orderId);
				}catch(Exception e){
				    e.printStackTrace();
				}
			}
		});
		unionpay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRecharge(PassengerApp.mobile,need_money,2);
			}
		});
	}
	
	/**
	 * Asks the server to open a recharge of price for uId; type is both the payModeId sent and the
	 * switch key in onSuccess, 1 leading to doAlipay and 2 to doUnionpay, with any other value
	 * ignored.
	 */
	private void doRecharge(String uId,int price,final int type){
		AsyncHttpClient client = new AsyncHttpClient();
		try{
			RequestParams params = new RequestParams();
			params.put("money", String.valueOf(price));
			params.put("userId", uId);
			// uType is sent as 2 on every recharge, and card number and password are sent empty.
			params.put("uType", 2);
			params.put("payModeId", type);
			params.put("cardNum", "");
			params.put("password", "");
			client.post(Config.ACCOUNT_RECHARGE_URL,params,new AsyncHttpResponseHandler(){
				@Override
				public void onStart() {
					//开启Progress
					mProgress = BaseHelper.showProgress(context, null, getString(R.string.get_packets_wait), false, true);
				}
				
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					//关闭Progress
					// Here rather than in onFinish, which runs after onSuccess and would close the
					// "paying" dialog that doAlipay opens.
					closeProgress();
					try{
						JSONObject result = new JSONObject(content);
						// Any non-zero error code, a malformed body or a missing field all end in
						// the same get_packets_error toast.
						if(0==result.getInt("error")){
							switch(type){
								case 1:{
									// datas is read as a string holding JSON and parsed a second
									// time to reach rechargeId and requestStr.
									JSONObject aliResult = new JSONObject(result.getString("datas"));
									String aliRechargeId = aliResult.getString("rechargeId");
									String aliRequestStr = aliResult.getString("requestStr");
									doAlipay(aliRechargeId,aliRequestStr);
								}break;
								case 2:{
									JSONObject unionResult = new JSONObject(result.getString("datas"));
									String unionRechargeId = unionResult.getString("rechargeId");
									String unionRequestStr = unionResult.getString("requestStr");
									doUnionpay(unionRechargeId,unionRequestStr);
								}break;
								default:break;
							}
						}else{
							Toast.show(context, context.getString(R.string.get_packets_error), Toast.LENGTH_LONG);
						}
						
					}catch(Exception e){
						e.printStackTrace();
						Toast.show(context, context.getString(R.string.get_packets_error), Toast.LENGTH_LONG);
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					closeProgress();
					Toast.show(context, context.getString(R.string.get_packets_error), Toast.LENGTH_LONG);
				}
			});	
		}catch(Exception e){
			// Only exceptions thrown while building and sending the request land here; failures of
			// the asynchronous request itself arrive in onFailure.
			if(e instanceof SocketTimeoutException){
				Toast.show(context, context.getString(R.string.socket_timeout_exception_prompt), Toast.LENGTH_LONG);
			}else if(e instanceof ConnectException){
				Toast.show(context, context.getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
			}else{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Settles the order by posting orderId as orderNum. On error 0 it opens TabGroup with index 1.
	 * Otherwise it reopens this activity with the amounts the server returns, so the user can pay
	 * the rest.
	 */
	private void doPay(){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams("orderNum",orderId);
		client.post(Config.ACCOUNT_PAY_URL, params, new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				//开启Progress
				mProgress = BaseHelper.showProgress(context, null, getString(R.string.get_packets_wait), false, true);
			}
			
			// Runs after both onSuccess and onFailure, so the wait dialog opened in onStart is
			// closed either way.
			@Override
			public void onFinish() {
				//关闭Progress
				closeProgress();
			}
			
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject json = new JSONObject(content);
					// The server's errormsg is shown on every parsed reply, and on success the
					// pay_successful toast follows it.
					Toast.show(context, json.getString("errormsg"), Toast.LENGTH_LONG);
					
					if (json.getInt("error")==0) {
						Toast.show(context, context.getString(R.string.pay_successful), Toast.LENGTH_LONG);
						Intent intent = new Intent();
						intent.setClass(context, TabGroup.class);
						intent.putExtra("index", 1);
						startActivity(intent);
					} else {
						String datas=json.getString("datas");
						Intent intent = new Intent();
						JSONObject jsonDatas=new JSONObject(datas);
						String rmb=jsonDatas.getString("money");
						String needPay=jsonDatas.getString("needPay");
						intent.setClass(context, PayMent.class);
						// The server's money becomes need_money and its needPay becomes
						// total_money for the new screen; isColse 0 makes its back button return
						// to TabGroup.
						intent.putExtra("need_money", Integer.parseInt(rmb)); 
						intent.putExtra("total_money", Integer.parseInt(needPay)); 
						intent.putExtra("isColse", 0);
						intent.putExtra("orderId", orderId);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(error instanceof SocketTimeoutException){
					Toast.show(context, context.getString(R.string.socket_timeout_exception_prompt), Toast.LENGTH_LONG);
				}else if(error instanceof ConnectException){
					Toast.show(context, context.getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
				}else{
					Toast.show(context, "支付失败",Toast.LENGTH_LONG);
				}
			}
			
		});
	}
	
	/**
	 * Tolerates repeat calls, because the field is nulled after dismissing. Exceptions from
	 * dismiss are only logged.
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * rechargeId is not read here; requestStr is handed to the Alipay component, whose result
	 * comes back later to mHandler with what = 1.
	 */
	private void doAlipay(String rechargeId,String requestStr){
		//rechargeId充值ID号。requestStr由充值接口返回
		isMobileSpExist = mspHelper.detectMobile_sp(); 
		// The component is checked again because time has passed since the click; if it is gone,
		// the method returns without paying or telling the user.
		if(isMobileSpExist){
			try {
				MobileSecurePayer msp = new MobileSecurePayer();
				boolean bRet = msp.pay(requestStr, mHandler, 1, context);
				if (bRet) {
					//---------------------------------------------转圈------------------------------
					closeProgress();
					mProgress = BaseHelper.showProgress(context, null, context.getString(R.string.paying), false, true);
				}
			} catch (Exception ex) {
				android.widget.Toast.makeText(context, R.string.remote_call_failed, android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void doUnionpay(String rechargeId,String requestStr){
		// This local dialog is separate from mProgress and is dismissed as soon as start_upomp_pay
		// returns, since the UnionPay result arrives later through onActivityResult.
		final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getString(R.string.get_packets_wait)); 
		try{
			star = new Star_Upomp_Pay();
			star.start_upomp_pay(context, requestStr);
		}catch(Exception e){
			Toast.show(context, context.getString(R.string.get_packets_error), Toast.LENGTH_LONG);
		}
		pDialog.dismiss(); 
	}
	
	/**
	 * Receives the Alipay result string. Only what = 1 is handled, and every exception is caught
	 * and logged so a bad result cannot crash the handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					BaseHelper.log("支付", strRet);
					closeProgress();
					try {
						// The status is the text between "resultStatus={" and "};memo=". For
						// "resultStatus={9000};memo=..." the start is 0 + 14 = 14 and the end is
						// 18, giving "9000".
						String tradeStatus = "resultStatus={";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");

						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// 1表示验签失败
						if (retVal == 1) {
							BaseHelper.showDialog(
									context,
									"",
									context.getResources().getString(R.string.check_sign_failed),
									android.R.drawable.ic_dialog_alert);
						} else {

							// Only status 9000 opens TabGroup; any other status is shown in a
							// pay_error dialog that includes the status code.
							if (tradeStatus.equals("9000")) {
								Intent intent = new Intent();
								intent.setClass(context, TabGroup.class);
								intent.putExtra("index", 1);
								startActivity(intent);
							} else {
								BaseHelper.showDialog(
										context,
										"",
										getString(R.string.pay_error,
												tradeStatus),
										R.drawable.infoicon);
										
							}
							// Runs for every status once the signature check passes, so the server
							// is asked to settle the order whether or not the status was 9000.
							doPay();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Reads the UnionPay result XML. It returns true only when the last respCode found under any
	 * upomp element is "0000" and the last respDesc is the exact success text. If neither element
	 * appears, both stay empty and the result is false.
	 */
	public boolean parse(byte[] bytes) throws Exception {
		String resultCode = "";
		String resultState = "";
		//Create a new DocumentBuilderFactory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE，防止外部实体注入
		try {
			// If the parser does not support this feature, the exception is only logged and
			// parsing goes on with DOCTYPE declarations allowed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		//Create a new DocumentBuilder using the factory.
		DocumentBuilder builder = factory.newDocumentBuilder();
		//Parse a document using the builder
		Document doc = builder.parse(new ByteArrayInputStream(bytes));
		
		//Getting the root element of the document
		NodeList items;
		// getElementsByTagName matches upomp elements at any depth below the root, not only its
		// direct children.
		items = doc.getDocumentElement().getElementsByTagName("upomp");
		
	  	 //从items中取出内容
	  	for (int i = 0; i < items.getLength(); i++) {
	  	    Node item = items.item(i);
	  	    NodeList properties = item.getChildNodes();

	  	    for (int j = 0; j < properties.getLength(); j++) {
	  	      Node property = properties.item(j);
	  	      String nodeName = property.getNodeName();

	  	      // Only direct children of each upomp element are checked, and a later match
	  	      // overwrites an earlier one.
	  	      if (nodeName.equals("respCode"))
	  	      {
	  	        resultCode = property.getFirstChild().getNodeValue();
	  	      }
	  	      else if (nodeName.equals("respDesc")) {

	  	        resultState = property.getFirstChild().getNodeValue();
	  	      }
	  	    }
    	}
		return "0000".equals(resultCode) && "操作成功".equals(resultState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; a null Intent, as when the plugin returns nothing, skips
		// both settling and navigation.
		if(data!=null){
			byte[] xml = data.getExtras().getByteArray( "xml" );
			// doPay is sent before the XML is parsed, so the order is settled with the server
			// whatever the parsed result turns out to be.
			doPay();
			try {
				boolean isSuccess = parse(xml);
			    if(isSuccess){
			    	Intent intent = new Intent();
					intent.setClass(context, TabGroup.class);
					intent.putExtra("index", 1);
					startActivity(intent);
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * bookId is passed as the order to charge. On error 0, bind 0 means no card is bound and opens
	 * CreditCardSelected; any other bind value counts as paid and opens TabGroup. A non-zero error
	 * shows the server's errormsg.
	 */
	protected void doCreditPay(long bookId) {
		PassengerApp.datas.creditPay(PassengerApp.userId, bookId,
				new LoadCallback<String>() {

					@Override
					public void handle(String json) {

						try {
							JSONObject jsonObj = new JSONObject(json);
							if (jsonObj.getInt("error") == 0) {
								if (jsonObj.getInt("bind") == 0) {
									Toast.show(context, "信用卡未绑定，请先绑定", Toast.LENGTH_SHORT);
									context.startActivity(new Intent(context, CreditCardSelected.class));
								}else {
									Toast.show(context, jsonObj.getString("errormsg"), Toast.LENGTH_LONG);
									Intent intent = new Intent();
									intent.setClass(context, TabGroup.class);
									intent.putExtra("index", 1);
									startActivity(intent);
								}
							} else {
								Toast.show(context, jsonObj.getString("errormsg"), Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.show(context, "数据异常，请重试", Toast.LENGTH_SHORT);
						}

					}

				});
	}
	
	
	
	
	/**
	 * Sends a back key press to the activity when the dialog is cancelled.
	 */
	public static class AlixOnCancelListener
			implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		/**
		 * Passes a null KeyEvent, so the target activity's onKeyDown must not read its event
		 * argument.
		 */
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
}
