/*
 * Shows an order form for a car trip whose fixed destination comes from the "airport" extra, then
 * submits it. onCreate reads the car type, user, city, date and addresses from the launching
 * intent, fills the fee labels and form fields, and wires the title buttons. The confirm button
 * validates the occupant name, phone and time, then calls PassengerApp.datas.submitOrder. The
 * "error" code in the reply picks the next screen: the TabGroup, PayMent or Recharge. doYouHuiQuan
 * fetches the user's coupons and stores the chosen coupon id as the tag of tvYouHuiQuan, which the
 * submit step reads back.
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

public class SongjiOrders extends BaseActivity {
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;
	private EditText occupantNameTxt;
	private EditText occupantPhoneTxt;
	private TextView orderTimeTxt;
	private EditText startAddressTxt;
	private EditText startAddressAddTxt;
	private EditText endAddressTxt;
	
	private TextView carName;
	private TextView carPrice;
	private TextView carExceedTime;
	private TextView carExceedKilometer;
	private TextView carMileageRestrictions;
	private TextView carKongshiFee;
	
	/**
	 * Order inputs copied from the launching intent; carType and city are used without null
	 * checks, so the caller must supply the "car" and "city" extras.
	 */
	private CarTypeBean carType;
	private long useId;
	private String useName;
	private long cityAdminCode;
	private String  carDate;
	private String  startAdd;
	private String  startAddAdd;
	private String  endAdd;
	
	/**
	 * Root view of the layout, passed to SelectedDataListenter together with the time field.
	 */
	private View tmpView;
	private TextView tvYouHuiQuan;
	private CityBean city;
	private SessionAdapter session;
	/**
	 * Holds this activity so the anonymous listeners and callbacks can reach it.
	 */
	private SongjiOrders context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songji_orders);
		context = this;

		// Numeric extras fall back to 0 when absent, and the "airport" extra becomes the end
		// address.
		Intent intent = getIntent();
		carType = (CarTypeBean)intent.getSerializableExtra("car");
		useId = intent.getLongExtra("useId",0);
		cityAdminCode = intent.getLongExtra("cityAdminCode",0);
		carDate = intent.getStringExtra("date");
		useName = intent.getStringExtra("useName");
		city = (CityBean)intent.getSerializableExtra("city");
		startAdd = intent.getStringExtra("startAddress");
		startAddAdd = intent.getStringExtra("startAddressAdd");
		endAdd = intent.getStringExtra("airport");

		// initCarInfo needs carType, so it runs after the extras are read; getView must run before
		// initView and before the session fills the occupant fields, or those fields would still
		// be null.
		initTitle();
		initCarInfo();
		getView();
		initView();
		session = new SessionAdapter(context);
		
		occupantNameTxt.setText(session.get("username"));
		occupantPhoneTxt.setText(session.get("name"));
		PassengerApp.openList.add(context);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		session.close();
	}

	private void initView(){
		startAddressTxt.setText(startAdd);
		startAddressAddTxt.setText(startAddAdd);
		endAddressTxt.setText(endAdd);
		// Submission parses this text with the pattern yyyy年MM月dd日HH时mm分, so the "date" extra and
		// the picker must both produce that form.
		orderTimeTxt.setText(carDate);
	    //点击订单时间
	    orderTimeTxt.setOnClickListener(new SelectedDataListenter(context, tmpView, orderTimeTxt));
	}
	
	private void getView(){
		tvYouHuiQuan = (TextView)findViewById(R.id.tv_book_detail_youhuiquan);
		occupantNameTxt = (EditText)findViewById(R.id.songji_order_occupant_name);
		occupantPhoneTxt = (EditText)findViewById(R.id.songji_order_occupant_phone);
		orderTimeTxt = (TextView)findViewById(R.id.songji_order_car_time);
		startAddressTxt = (EditText)findViewById(R.id.songji_order_start_add);
		startAddressAddTxt = (EditText)findViewById(R.id.songji_order_start_address_add);
		endAddressTxt = (EditText)findViewById(R.id.songji_order_end_add);
		tmpView = findViewById(R.id.songjiOrders);
	}
	
	private void initCarInfo(){
		carName = (TextView)findViewById(R.id.songji_order_car_type);
		carPrice = (TextView)findViewById(R.id.songji_order_car_price);
		carExceedTime = (TextView)findViewById(R.id.songji_order_exceed_time);
		carExceedKilometer = (TextView)findViewById(R.id.songji_order_exceed_kilometer);
		carMileageRestrictions = (TextView)findViewById(R.id.order_mileage_restrictions);
		carKongshiFee = (TextView)findViewById(R.id.order_kongshi_fee);

		carName.setText(carType.getName());
		carPrice.setText(carType.getPrice());
		carPrice.setTypeface(Typeface.DEFAULT_BOLD,Typeface.ITALIC);
		// Each fee label is an HTML string resource formatted with the car type's values and then
		// shown bold italic.
		carExceedTime.setText(Html.fromHtml(getString(R.string.exceed_time,carType.getExceedTimePrice())));
		carExceedTime.setTypeface(Typeface.DEFAULT_BOLD,Typeface.ITALIC);
		carExceedKilometer.setText(Html.fromHtml(getString(R.string.exceed_kilometer,carType.getExceedKilometerPrice())));
		carExceedKilometer.setTypeface(Typeface.DEFAULT_BOLD,Typeface.ITALIC);
		// This resource takes two values, the package time and the package kilometres.
		carMileageRestrictions.setText(Html.fromHtml(getString(R.string.mileage_restrictions,carType.getPackagesTime(),carType.getPackagesKM())));
		carMileageRestrictions.setTypeface(Typeface.DEFAULT_BOLD,Typeface.ITALIC);
		carKongshiFee.setText(Html.fromHtml(getString(R.string.kongshi_fee,carType.getDeadheadPrice())));
		carKongshiFee.setTypeface(Typeface.DEFAULT_BOLD,Typeface.ITALIC);
	}
	
	private void initTitle(){
		titleBack = (ImageButton)findViewById(R.id.title_back);
		titleName = (TextView)findViewById(R.id.title_name);
		titleBtn = (Button)findViewById(R.id.title_btn);
		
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
		// Checks name, phone and time in that order and shows the hint for the first empty one;
		// only a phone that fully matches phone_expression leads to a request.
		titleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = occupantNameTxt.getText().toString().trim();
				String phone = occupantPhoneTxt.getText().toString().trim();
				String time = orderTimeTxt.getText().toString().trim();
				String start = startAddressTxt.getText().toString().trim();
				String startBz = startAddressAddTxt.getText().toString().trim();
				String end = endAddressTxt.getText().toString().trim();
				if(name!=null&&!"".equals(name)){
					if (phone!=null&&!"".equals(phone )) {
						if(time!=null&&!"".equals(time)){
							Pattern pattern1 = Pattern.compile(getString(R.string.phone_expression));
					        Matcher matcher1 = pattern1.matcher(phone);
					        if(!matcher1.matches()){
								Toast.show(context, getString(R.string.phone_illegal_hint),Toast.LENGTH_LONG);					        	
					        }else{
					        	// Shown before the request starts and dismissed in the callback's
					        	// complete.
					        	final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.submit_wait));
								// If the time text cannot be parsed, the stack trace is printed
								// and c keeps the current moment, which is then sent as the
								// booking time.
								Calendar c = Calendar.getInstance();
								try {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
									c.setTime(sdf.parse(time));
								} catch (ParseException e1) {
									e1.printStackTrace();
								}
								long yhqId = 0;//优惠券ID，如果没有优惠券 值为0
								try {
									// The tag is set only by doYouHuiQuan; with no coupon chosen
									// getTag returns null, the unboxing throws, and the empty
									// catch leaves yhqId at 0.
									yhqId = (Long) tvYouHuiQuan.getTag();									
								} catch (Exception e) {
								}
								// Sends the coupon, use, car type, booking time in milliseconds,
								// addresses, account mobile, occupant phone and name, and city
								// data; the nulls and the 0 fill parameters this order does not
								// use.
								PassengerApp.datas.submitOrder(yhqId,useId,useName,carType.getId(),carType.getName(),null,
										carType.getPrice(), c.getTimeInMillis(), start, end, 0, null, 
										PassengerApp.mobile, phone, name, city.getId(), city.getAdminCode(), null, 
										null, startBz, null,new LoadCallback<String>(){
									@Override public void error(Throwable t) {
										// An ETException carries its own message; any other
										// failure is a network one.
										if(t instanceof ETException){
											Toast.show(context, t.getMessage(), Toast.LENGTH_LONG);
										}else{
											Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
										}
									}
									// The reply is a JSON object whose "error" code selects the
									// next step, and every listed case first toasts "errormsg".
									@Override public void handle(String data) {	
										try {
											JSONObject jo = new JSONObject(data);
											switch (jo.getInt("error")) {
											// Code 0 opens TabGroup with index 1.
											case 0:
												Toast.show(context, jo.getString("errormsg"),Toast.LENGTH_LONG);

												Intent intent = new Intent();
												intent.setClass(context, TabGroup.class);
												intent.putExtra("index", 1);
												startActivity(intent);
												break;
											// Code 1 opens PayMent with accountMoney,
											// couponAmount, needRecharge, needPay and the new
											// orderId from the reply, and isColse set to 0.
											case 1:
												Toast.show(context, jo.getString("errormsg"),Toast.LENGTH_LONG);
												
												Intent i = new Intent();
												i.setClass(context, PayMent.class);
												i.putExtra("account_money", jo.getInt("accountMoney"));
												i.putExtra("coupon_amount", jo.getInt("couponAmount"));
												i.putExtra("need_money", jo.getInt("needRecharge"));
												i.putExtra("total_money", jo.getInt("needPay"));
												i.putExtra("isColse", 0);
												i.putExtra("orderId", jo.getLong("orderId"));
												startActivity(i);
												break;
											// Codes 2 and 3 both send the user to Recharge.
											case 2:
												Toast.show(context, jo.getString("errormsg"),Toast.LENGTH_LONG);
												context.startActivity(new Intent(context,Recharge.class));
												break;
											case 3:
												Toast.show(context, jo.getString("errormsg"),Toast.LENGTH_LONG);
												context.startActivity(new Intent(context,Recharge.class));
												break;
											// Any other code, a reply that is not valid JSON, or a
											// missing key ends with the generic failure toast.
											default:
												Toast.show(context, "下单失败",Toast.LENGTH_LONG);
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.show(context, "下单失败",Toast.LENGTH_LONG);
										}
									}
									// Restores the confirm button that onStart greyed out and made
									// unclickable, so it cannot be tapped again while a request is
									// running.
									@Override public void complete() {
										super.complete();
										dialog.dismiss();
										titleBtn.setBackgroundResource(R.drawable.title_btn_bg);
										titleBtn.setClickable(true);
									}
									@Override
									public void onStart() {
										super.onStart();
										titleBtn.setBackgroundResource(R.drawable.title_btn_bg_nor);
										titleBtn.setClickable(false);
									}
								});
					        }
						}else{
							Toast.show(context, getString(R.string.null_car_time_hint),Toast.LENGTH_LONG);
						}
					}else{
						Toast.show(context, getString(R.string.null_occupant_phone_hint),Toast.LENGTH_LONG);
					}
				}else{
					Toast.show(context, getString(R.string.null_occupant_name_hint),Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	//选择优惠券
	public void doYouHuiQuan(View v){
		// Loads the user's available coupons and shows the activity's dialog while the request
		// runs.
		PassengerApp.datas.getAvailableYouHuiQuan(PassengerApp.userId, PassengerApp.mobile, new LoadCallback<String>(){
			@Override
			public void onStart(){
				super.onStart();
				showMyDialog();
			}
			@Override
			public void complete(){
				super.complete();
				dismissMyDialog();
			}
			@Override public void error(Throwable t) {
				t.printStackTrace();
				Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
			}
			@Override public void handle(String data) {
				try {
					// An empty array shows the no-coupon toast. Otherwise a list dialog opens, and
					// the picked entry's name becomes the label text.
					JSONArray ja = new JSONArray(data);
					if(ja == null || ja.length() == 0){
						Toast.show(context, "没有可用优惠券", Toast.LENGTH_LONG);
					}else{
						Window.showDlgList(context, "可用优惠券", ja, new Callback<JSONObject>() {
							@Override
							public void handle(JSONObject param) {
								try {
									tvYouHuiQuan.setText(param.getString("name"));
									// Stored as a Long so the cast in the submit handler succeeds.
									tvYouHuiQuan.setTag(param.getLong("customerCouponId"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					// A reply that is not a JSON array ends here and is reported with the same
					// message as a network failure.
					e.printStackTrace();
					Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
				}
			}
		});
	}
}
