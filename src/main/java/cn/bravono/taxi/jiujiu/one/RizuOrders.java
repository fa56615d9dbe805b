/*
 * Two-step order flow for a daily or package car rental, ending in submission. onCreate reads the
 * car type, city, use id and name, date and start address from the launching Intent. It shows the
 * car's price and limits, and prefills the occupant name and phone from the session. doYouHuiQuan
 * lets the user pick a coupon and stores its id in tvYouHuiQuan's tag. The title button's handler
 * validates the inputs, reads that tag and calls PassengerApp.datas.submitOrder. The server's
 * "error" code then decides whether the user goes to the order tab, payment or recharge.
 */
package cn.bravono.taxi.jiujiu.one;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.Listenter.SelectedDataListenter;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.common.Window;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.payment.PayMent;
import cn.bravono.taxi.jiujiu.payment.Recharge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包/日租
 *
 */
public class RizuOrders extends BaseActivity {

	/**
	 * Holds this activity so the anonymous listeners and callbacks below can use it as a Context.
	 */
	private RizuOrders context;
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;
	
	private EditText occupantNameTxt;
	private EditText occupantPhoneTxt;
	private TextView orderTimeTxt;
	
	/**
	 * Read from the "car" extra; initCarInfo and the submit handler call its getters, so the extra
	 * must be present.
	 */
	private CarTypeBean carType;
	
	/**
	 * Supplies the city id and admin code sent with the order.
	 */
	private CityBean city;
	private long useId;
	private long cityAdminCode;
	private String carDate;
	private String useName;
	private String startAdd;
	private String startAddAdd;
	
	private TextView carName;
	private TextView carPrice;
	private EditText startAddressTxt;	//始发地址
	private EditText startAddressAddTxt;	//始发地址备注
	private TextView carExceedTime;
	private TextView carExceedKilometer;
	private TextView carMileageRestrictions;
	private TextView carKongshiFee;
	
	private SessionAdapter session;
	
	/**
	 * Root view of this layout, handed to SelectedDataListenter when the time picker is wired up.
	 */
	private View tmpView;//弹出dialog
	
	/**
	 * Its tag holds the chosen coupon's customerCouponId as a Long; until a coupon is picked the
	 * tag is unset.
	 */
	private TextView tvYouHuiQuan;//选中优惠券
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rizu_orders);
		
		context = this;
		Intent intent = getIntent();
		carType = (CarTypeBean) intent.getSerializableExtra("car");
		useId = intent.getLongExtra("useId", 0);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		carDate = intent.getStringExtra("date");
		useName = intent.getStringExtra("useName");
		city = (CityBean) intent.getSerializableExtra("city");
		startAdd = intent.getStringExtra("startAddress");
		startAddAdd = intent.getStringExtra("startAddressAdd");
		// getView must run before initView and before the session prefill below, because both
		// write into the views it looks up.
		initTitle();
		initCarInfo();
		getView();
		initView();
		
		// Prefills the occupant name from the "username" session key and the phone from the "name"
		// key.
		session = new SessionAdapter(context);
		occupantNameTxt.setText(session.get("username"));
		occupantPhoneTxt.setText(session.get("name"));
		
		// Registers this activity in the app-wide openList.
		PassengerApp.openList.add(context);
	}
	
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	// Closes the session adapter opened in onCreate.
    	session.close();
    }
    
    private void initView(){
    	startAddressTxt.setText(startAdd);
		startAddressAddTxt.setText(startAddAdd);
		
		orderTimeTxt.setText(carDate);
		// Tapping the time field opens SelectedDataListenter, which is given the same TextView,
		// starting from the date passed in.
		orderTimeTxt.setOnClickListener(new SelectedDataListenter(context, tmpView, orderTimeTxt));
    }
    
	private void getView(){
		 tvYouHuiQuan= (TextView) findViewById(R.id.tv_book_detail_youhuiquan);
		 occupantNameTxt = (EditText) findViewById(R.id.rizu_order_occupant_name);
		 occupantPhoneTxt = (EditText) findViewById(R.id.rizu_order_occupant_phone);
		 orderTimeTxt = (TextView) findViewById(R.id.rizu_order_car_time);
		 startAddressTxt = (EditText) findViewById(R.id.rizu_order_start_add);
		 startAddressAddTxt = (EditText) findViewById(R.id.rizu_order_start_address_add);
		 
		 tmpView = findViewById(R.id.rizuOrders);
	}
	
	/**
	 * Each fee string is built from a format resource filled with the car type's value, then
	 * rendered as HTML.
	 */
	private void initCarInfo(){
		carName = (TextView) findViewById(R.id.rizu_order_car_type);
		carPrice = (TextView) findViewById(R.id.rizu_order_car_price);
		carExceedTime = (TextView) findViewById(R.id.rizu_order_exceed_time);
		carExceedKilometer = (TextView) findViewById(R.id.rizu_order_exceed_kilometer);
		
		carMileageRestrictions = (TextView) findViewById(R.id.order_mileage_restrictions);
		carKongshiFee  = (TextView) findViewById(R.id.order_kongshi_fee);
		
		carName.setText(carType.getName());
		carPrice.setText(carType.getPrice());
		carPrice.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		carExceedTime.setText(Html.fromHtml(getString(R.string.exceed_time, carType.getExceedTimePrice())));
		carExceedTime.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		carExceedKilometer.setText(Html.fromHtml(getString(R.string.exceed_kilometer, carType.getExceedKilometerPrice())));
		carExceedKilometer.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		
		carMileageRestrictions.setText(Html.fromHtml(getString(R.string.mileage_restrictions, carType.getPackagesTime(), carType.getPackagesKM())));
		carMileageRestrictions.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		
		carKongshiFee.setText(Html.fromHtml(getString(R.string.kongshi_fee, carType.getDeadheadPrice())));
		carKongshiFee.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
	}
	
	private void initTitle(){
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleName.setText(R.string.orders_info);
		
		titleBtn.setVisibility(View.VISIBLE);
		titleBtn.setText(R.string.sure);
		titleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = occupantNameTxt.getText().toString().trim();
				String phone = occupantPhoneTxt.getText().toString().trim();
				String time = orderTimeTxt.getText().toString().trim();
				String start = startAddressTxt.getText().toString().trim();
				String startBz = startAddressAddTxt.getText().toString().trim();
				// Name, phone and time are checked in that order; the first empty one shows its
				// own hint and nothing is submitted. The start address is not checked.
				if(name != null && !"".equals(name)){
					if(phone != null && !"".equals(phone)){
						if(time != null && !"".equals(time)){
							//正则表达式对手机号码进行验证
							Pattern pattern = Pattern.compile(getString(R.string.phone_expression));
							Matcher matcher = pattern.matcher(phone);
							if(!matcher.matches()){
								Toast.show(context, getString(R.string.phone_illegal_hint), Toast.LENGTH_LONG);
								return;
							}else{
								
								// Shown before the request; the callback's complete() dismisses
								// it.
								final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.submit_wait));
								//提交订单
								Calendar cal = Calendar.getInstance();
								try {
									// The time text must follow this year-month-day-hour-minute
									// pattern to become the order time in millis.
									cal.setTime(new SimpleDateFormat("yyyy年MM月dd日HH时mm分").parse(time));
								} catch (ParseException e1) {
									e1.printStackTrace();
								}
								long yhqId;
								// With no coupon chosen the tag is null, unboxing it throws, and
								// the catch sets 0 to mean no coupon.
								try {
									yhqId=(Long) tvYouHuiQuan.getTag();
								} catch (Exception e) {
									yhqId=0l;
								}
								// Sends the coupon id, use type, car id, name and price, and the
								// order time. It also sends the start address and its note, the
								// logged-in mobile, the occupant's phone and name, and the city id
								// and admin code. The other slots get null or 0.
								PassengerApp.datas.submitOrder(yhqId,useId, useName, carType.getId(), carType.getName(), null, carType.getPrice(), cal.getTimeInMillis(), start, null, 0, null, PassengerApp.mobile, phone, name, city.getId(), city.getAdminCode(), null, null, startBz,null,new LoadCallback<String>() {
			
							
									// An ETException carries its own message; any other failure
									// is a network one.
									@Override
									public void error(Throwable e) {
										if(e instanceof ETException){
											Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
										}else{
											Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
										}
									}
									
									@Override
									public void handle(String datas) {
										try {
											JSONObject json = new JSONObject(datas);
											// The integer "error" field picks the outcome; every
											// known case first shows the server's errormsg.
											int result = json.getInt("error");
											switch (result) {
											case 0://下单成功
												Toast.show(context, json.getString("errormsg"), Toast.LENGTH_LONG);
												Intent intent = new Intent();
												intent.setClass(context, TabGroup.class);
												// Opens TabGroup on tab index 1.
												intent.putExtra("index", 1);
												startActivity(intent);
												break;
											case 1://需要充值
												Toast.show(context, json.getString("errormsg"), Toast.LENGTH_LONG);
												Intent money = new Intent();
												money.setClass(context, PayMent.class);
												// Passes the account balance, coupon amount, amount
												// still needed and total due, read as ints, to the
												// payment screen, together with the orderId.
												money.putExtra("account_money", json.getInt("accountMoney"));
												money.putExtra("coupon_amount", json.getInt("couponAmount"));
												money.putExtra("need_money", json.getInt("needRecharge"));
												money.putExtra("total_money", json.getInt("needPay"));
												money.putExtra("isColse", 0);
												money.putExtra("orderId", json.getLong("orderId"));
												startActivity(money);
												break;
											// Codes 2 and 3 both send the user to Recharge.
											case 2:
												Toast.show(context, json.getString("errormsg"), Toast.LENGTH_LONG);
												context.startActivity(new Intent(context, Recharge.class));
												break;
											case 3:
												Toast.show(context, json.getString("errormsg"), Toast.LENGTH_LONG);
												context.startActivity(new Intent(context, Recharge.class));
												break;
											default:
												Toast.show(context, "下单失败", Toast.LENGTH_LONG);
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.show(context, "下单失败", Toast.LENGTH_LONG);
										}
									}
									
									@Override
									public void complete() {
										super.complete();
										dialog.dismiss();
										// Re-enables the button that onStart disabled, once the
										// request ends either way.
										titleBtn.setBackgroundResource(R.drawable.title_btn_bg);
										titleBtn.setClickable(true);
									}
									
									@Override
									public void onStart() {
										super.onStart();
										// Greys out and disables the confirm button while the
										// request runs, so a second tap cannot submit another
										// order.
										titleBtn.setBackgroundResource(R.drawable.title_btn_bg_nor);
										titleBtn.setClickable(false);
									}
								} );
							}
						}else{
							Toast.show(context, getString(R.string.null_car_time_hint), Toast.LENGTH_LONG);
						}
					}else{
						Toast.show(context, getString(R.string.null_occupant_phone_hint), Toast.LENGTH_LONG);
					}
				}else{
					Toast.show(context, getString(R.string.null_occupant_name_hint), Toast.LENGTH_LONG);
				}
			}
		});
	}
	/**
	 * Has the View-parameter signature of a click handler. Fetches the coupons available to the
	 * current user and mobile, and shows a progress dialog while the request runs.
	 */
	public void doYouHuiQuan(View v){
		PassengerApp.datas.getAvailableYouHuiQuan(PassengerApp.userId,
				PassengerApp.mobile, new LoadCallback<String>() {
					@Override
					public void onStart() {
						super.onStart();
						showMyDialog();
					}

					@Override
					public void complete() {
						super.complete();
						dismissMyDialog();
					}

					@Override
					public void error(Throwable e) {
						e.printStackTrace();
						Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
					}

					@Override
					public void handle(String datas) {
						try {
							JSONArray response = new JSONArray(datas);
							// An empty array means no coupons and shows a toast instead of the
							// list.
							if (response != null && response.length()!=0) {
								Window.showDlgList(context, "可用优惠券", response,
										new Callback<JSONObject>() {
											@Override
											public void handle(JSONObject object) {
												try {
													tvYouHuiQuan.setText(object
															.getString("name"));
													// Stored as a Long so the submit handler's cast at
													// confirm time can read it back.
													tvYouHuiQuan.setTag(object.getLong("customerCouponId"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
							} else {
								Toast.show(context, "没有可用优惠券", Toast.LENGTH_LONG);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
						}
					}
				});
	}
	
	
}
