/*
 * Builds the airport pick-up order form from values passed in by the previous screen, checks what
 * the passenger typed, and submits the order through PassengerApp.datas. onCreate reads the car
 * type, city and trip fields from the launching Intent, fills the fee labels, and prefills the
 * passenger name and phone from the session. The confirm button checks the input, locks itself
 * while the request runs, and then acts on the error code in the reply. doYouHuiQuan lets the user
 * pick a coupon and stores its id as a tag on tvYouHuiQuan, where the submit handler reads it
 * back.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机场接机订单
 * 
 */
public class JiejiOrders extends BaseActivity {

	private ImageButton titleBack; // 返回按钮
	private TextView titleName; // 标题
	private Button titleBtn; // 确认订单
	/**
	 * Kept so the anonymous listeners and callbacks can pass the activity wherever a Context is
	 * needed.
	 */
	private JiejiOrders context; // 上下文对象
	private EditText occupantName; // 乘车人姓名
	private EditText occupantPhone; // 乘车人电话
	private TextView orderTime; // 乘车时间
	private EditText startAdd; // 上车地点
	private EditText endAdd; // 目的地
	private TextView carName; // 车型
	private TextView carPrice; // 车型价格
	private TextView carExceedTime; // 超时费
	private TextView carExceedKilometer; // 超公里费
	private TextView carMileageRestrictions; // 套餐限制范围
	private TextView carKongshiFee; // 空驶费
	/**
	 * The launching screen must supply this as the "car" extra, since onCreate and the submit
	 * handler call its getters directly.
	 */
	private CarTypeBean carType;
	private long useId;
	private long cityAdminCode;
	/**
	 * Pre-selected time text from the "carTime" extra, shown in orderTime until the user picks
	 * another.
	 */
	private String carDate;
	private String startAddress;
	/**
	 * Passed through unchanged to submitOrder; it is never shown or edited on this screen.
	 */
	private String flightNum;
	private String useName;
	/**
	 * Shows the chosen coupon's name; its tag holds the coupon id as a Long, set by doYouHuiQuan
	 * and read when the order is submitted.
	 */
	private TextView tvYouHuiQuan;
	private CityBean city;
	private SessionAdapter session;
	/**
	 * Root view of the layout, handed to SelectedDataListenter together with orderTime.
	 */
	private View tmpView; // 模拟布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.jieji_orders);
		context = this;

		tvYouHuiQuan = (TextView) findViewById(R.id.tv_book_detail_youhuiquan);

		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		occupantName = (EditText) findViewById(R.id.order_occupant_name);
		occupantPhone = (EditText) findViewById(R.id.order_occupant_phone);
		orderTime = (TextView) findViewById(R.id.order_car_time);
		startAdd = (EditText) findViewById(R.id.order_start_add);
		endAdd = (EditText) findViewById(R.id.order_end_add);
		carName = (TextView) findViewById(R.id.order_car_type);
		carPrice = (TextView) findViewById(R.id.order_car_price);
		carExceedTime = (TextView) findViewById(R.id.order_exceed_time);
		carExceedKilometer = (TextView) findViewById(R.id.order_exceed_kilometer);
		carMileageRestrictions = (TextView) findViewById(R.id.order_mileage_restrictions);
		carKongshiFee = (TextView) findViewById(R.id.order_kongshi_fee);
		tmpView = findViewById(R.id.jiejiOrders);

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
				// Values are trimmed so that input made only of spaces counts as empty in the
				// checks below.
				String orderName = occupantName.getText().toString().trim();
				String orderPhone = occupantPhone.getText().toString().trim();
				String carTime = orderTime.getText().toString().trim();
				String carStartAdd = startAdd.getText().toString().trim();
				String carEndAdd = endAdd.getText().toString().trim();

				// 校验乘车人姓名非空
				if (null == orderName || "".equals(orderName)) {
					Toast.show(context,
							getString(R.string.null_occupant_name_hint),
							Toast.LENGTH_LONG);
					return;
				}

				// 校验乘车人电话号码非空
				if (null == orderPhone || "".equals(orderPhone)) {
					Toast.show(context,
							getString(R.string.null_occupant_phone_hint),
							Toast.LENGTH_LONG);
					return;
				}

				// 校验用车时间非空
				if (null == carTime || "".equals(carTime)) {
					Toast.show(context, getString(R.string.null_car_time_hint),
							Toast.LENGTH_LONG);
					return;
				}

				// 校验上车地点非空
				if (null == carStartAdd || "".equals(carStartAdd)) {
					Toast.show(context,
							getString(R.string.null_start_address_hint),
							Toast.LENGTH_LONG);
					return;
				}

				// 校验电话号码合法性
				Pattern pattern = Pattern.compile(getString(R.string.phone_expression));
				Matcher matcher = pattern.matcher(orderPhone);
				if (!matcher.matches()) {
					Toast.show(context,
							getString(R.string.phone_illegal_hint),
							Toast.LENGTH_LONG);
					return;
				}

				// Shown before the request starts; only complete() dismisses it.
				final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.submit_wait));

				@SuppressWarnings("unchecked")
				LoadCallback<String> l = new LoadCallback<String>() {
					@Override
					public void onStart() {
						super.onStart();
						
						//提交订单时 设置确定按钮不可用
						titleBtn.setBackgroundResource(R.drawable.title_btn_bg_nor);
						// While the button is unclickable, a second tap cannot send the same order
						// again before the reply arrives; complete() unlocks it.
						titleBtn.setClickable(false);
					}
					@Override
					public void complete() {
						super.complete();
						dialog.dismiss();
						
						//订单提交完后 设置确定按钮可用
						titleBtn.setBackgroundResource(R.drawable.title_btn_bg);
						titleBtn.setClickable(true);
					}
					@Override
					public void error(Throwable e) {
						// ETException messages are shown as they are; any other failure gets the
						// generic connection prompt.
						if (e instanceof ETException) {
							Toast.show(context, e.getMessage(),
									Toast.LENGTH_LONG);
							return;
						}
						Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
					}
					@Override
					public void handle(String value) {
						
						try {
							JSONObject data = new JSONObject(value);
							// The reply is a JSON object whose integer error field picks the
							// branch; errormsg is shown for codes 0 to 3, and any other code shows
							// a fixed failure text.
							int error = data.getInt("error");
							switch (error) {
							case 0:
								Toast.show(context, data.getString("errormsg"), Toast.LENGTH_LONG);
								// Codes 0, 2 and 3 all end the same way, by opening TabGroup on
								// tab index 1.
								jumpToKingWinner();
								break;
							case 1:
								Toast.show(context, data.getString("errormsg"), Toast.LENGTH_LONG);
								//余额不足 跳转到支付界面 去充值
								Intent intent = new Intent();
								intent.setClass(context, PayMent.class);
								// The four amounts and orderId are handed to PayMent under its own
								// extra names; isColse is always 0 from this screen.
								intent.putExtra("account_money", data.getInt("accountMoney")); // 剩余金钱
								intent.putExtra("coupon_amount", data.getInt("couponAmount")); // 优惠金额
								intent.putExtra("need_money", data.getInt("needRecharge"));    // 需要充值的金额
								intent.putExtra("total_money", data.getInt("needPay"));        // 用户需要支付的金额
								intent.putExtra("isColse", 0);  
								intent.putExtra("orderId", data.getLong("orderId"));
								startActivity(intent);
								break;
							case 2:
								Toast.show(context, data.getString("errormsg"), Toast.LENGTH_LONG);
								jumpToKingWinner();
								break;
							case 3:
								Toast.show(context, data.getString("errormsg"), Toast.LENGTH_LONG);
								jumpToKingWinner();
								break;
							default:
								Toast.show(context, "下单失败", Toast.LENGTH_LONG);
								break;
							}
						} catch (JSONException e) {
							// 解析异常
							e.printStackTrace();
							Toast.show(context, "下单失败", Toast.LENGTH_LONG);
						}
					}
				};

				// Stays 0 when no coupon was picked: the tag is then null, unboxing it throws, and
				// the empty catch keeps the default.
				long youHuiQuanId = 0;
				try {
					youHuiQuanId = (Long) tvYouHuiQuan.getTag();
				} catch (Exception e) {
				}

				// 解析用车时间
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTime(new SimpleDateFormat("yyyy年MM月dd日HH时mm分")
							.parse(carTime));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				// The city id and admin code come from the city extra, PassengerApp.mobile is sent
				// next to the passenger's own phone, and l receives the reply.
				PassengerApp.datas.submitOrder(youHuiQuanId, useId, useName,
						carType.getId(), carType.getName(),
						flightNum, carType.getPrice(),
						cal.getTimeInMillis(), carStartAdd, carEndAdd, 0, "",
						PassengerApp.mobile, orderPhone, orderName, city.getId(), city.getAdminCode(), null, null, null, null, l);
			}

			// Lives in the click listener so the LoadCallback created inside onClick can call it
			// for codes 0, 2 and 3.
			private void jumpToKingWinner() {
				Intent intent = new Intent();
				intent.setClass(context, TabGroup.class);
				intent.putExtra("index", 1);
				startActivity(intent);
			}
		});

		// 接收页面传递过来的值
		Intent intent = this.getIntent();
		// Extras set by the previous screen; the long values default to 0 and the strings to null
		// when absent.
		carType = (CarTypeBean) intent.getSerializableExtra("car");
		useId = intent.getLongExtra("useId", 0);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		carDate = intent.getStringExtra("carTime");
		startAddress = intent.getStringExtra("startAddress");
		flightNum = intent.getStringExtra("flightNum");
		useName = intent.getStringExtra("useName");
		city = (CityBean) intent.getSerializableExtra("city");

		carName.setText(carType.getName());
		carPrice.setText(carType.getPrice());
		carPrice.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

		// 超时费
		carExceedTime
				.setText(Html.fromHtml(getString(R.string.exceed_time,
						carType.getExceedTimePrice())));
		carExceedTime.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		// 超公里费
		carExceedKilometer.setText(Html.fromHtml(getString(R.string.exceed_kilometer,
				carType.getExceedKilometerPrice())));
		carExceedKilometer.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		// 套餐限制消息
		carMileageRestrictions.setText(Html.fromHtml(getString(R.string.mileage_restrictions,
				carType.getPackagesTime(), carType.getPackagesKM())));
		carMileageRestrictions.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
		// 空驶费
		carKongshiFee.setText(Html.fromHtml(getString(R.string.kongshi_fee,
				carType.getDeadheadPrice())));
		carKongshiFee.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

		startAdd.setText(startAddress);
		orderTime.setText(carDate);
		// Taps on the time field go to SelectedDataListenter, which is given the root view and
		// orderTime.
		orderTime.setOnClickListener(new SelectedDataListenter(context, tmpView, orderTime));
		session = new SessionAdapter(context);

		// Passenger fields are prefilled from session keys, username into the name box and name
		// into the phone box; the user can edit both before submitting.
		occupantName.setText(session.get("username"));
		occupantPhone.setText(session.get("name"));
		
		// Registers this activity in the shared PassengerApp.openList.
		PassengerApp.openList.add(context);
	}

	@Override
	protected void onStop() {
		// Closes the session opened in onCreate; the null check covers a stop before it was
		// created.
		super.onStop();
		if (null != session)
			session.close();
	}

	/**
	 * 显示优惠券列表
	 * 
	 * @param v
	 */
	public void doYouHuiQuan(View v) {
		// Fetches coupons for the user id and mobile stored in PassengerApp; onStart and complete
		// show and hide a loading dialog around the request.
		PassengerApp.datas.getAvailableYouHuiQuan(PassengerApp.userId, PassengerApp.mobile, new LoadCallback<String>() {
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
			public void handle(String param) {
				try {
					// The reply is parsed as a JSON array; a parse failure falls into the outer
					// catch and shows the network message.
					JSONArray youhuiquan = new JSONArray(param);
					
					// An empty array only shows a toast and leaves any earlier choice in
					// tvYouHuiQuan as it was.
					if(youhuiquan == null || youhuiquan.length() == 0) {
						Toast.show(context, "没有可用优惠券", Toast.LENGTH_LONG);
					} else {
						Window.showDlgList(context, "可用优惠券", youhuiquan,
								new Callback<JSONObject>() {
									@Override
									public void handle(JSONObject param) {
										// 将选择的优惠券显示
										try {
											tvYouHuiQuan.setText(param.getString("name"));
											// The id is stored as a Long, matching the cast the
											// submit handler applies to the tag.
											tvYouHuiQuan.setTag(param.getLong("customerCouponId"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
				}
			}
		});
	}
}
