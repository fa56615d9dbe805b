/*
 * Shows the booking form for a car trip to an attraction and submits it as an order. onCreate
 * reads the car type, date, passenger name, attraction, start addresses and city from the
 * launching Intent, fills the form and fare labels, and prefills the occupant fields from the
 * session. The title bar's confirm button checks the form, turns the time text into milliseconds,
 * picks up an optional coupon id and calls PassengerApp.datas.submitOrder. The numeric "error"
 * code in the reply decides whether the user goes on to the tab screen, payment or recharge.
 * doYouHuiQuan loads the coupons the user can apply and writes the chosen one's name and id onto
 * the coupon label, where the submit path later reads them.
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
import cn.bravono.taxi.jiujiu.one.bean.AttractionsBean;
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

public class ZhoubianOrders extends BaseActivity {

    /**
     * Car type picked on the previous screen; its name, price and fare rules fill the labels, and
     * its id, name and price go into the order.
     */
    private CarTypeBean carType;
    private long useId;
    /**
     * Preselected time text placed in the time label; at submit the label's text must fit the
     * pattern yyyy年MM月dd日HH时mm分 to be parsed.
     */
    private String carDate;
    /**
     * Sent unchanged as the third argument of submitOrder.
     */
    private String useName;
    /**
     * The initial empty strings are replaced in onCreate by the Intent extras.
     */
    private String startAdd = "";
    private String startAddAdd = "";
    /**
     * Destination: its name fills the end address field and its id is sent as the destination id.
     */
    private AttractionsBean attractions;
    /**
     * Supplies the city id and administrative code sent with the order.
     */
    private CityBean city;

    private EditText occupantNameTxt;
    private EditText occupantPhoneTxt;
    private TextView orderTimeTxt;
    private EditText startAddressTxt;
    private EditText startAddressAddTxt;
    private TextView endAddressTxt;
    private ImageButton titleBack;
    private TextView titleName;
    private Button titleBtn;
    /**
     * Coupon label; its tag holds the chosen coupon id as a Long, set by doYouHuiQuan and read at
     * submit.
     */
    private TextView tvYouHuiQuan;

    private TextView carName;
    private TextView carPrice;
    private TextView carExceedTime;
    private TextView carExceedKilometer;
    private TextView carMileageRestrictions;
    private TextView carKongshiFee;
    /**
     * Opened in onCreate and closed in onStop.
     */
    private SessionAdapter session;
    /**
     * Lets the anonymous listeners and callbacks below reach the activity, since this inside them
     * is the inner object.
     */
    private ZhoubianOrders context;
    /**
     * Root layout view, handed to SelectedDataListenter together with the time label.
     */
    private View tmpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zhoubian_orders);
        context = this;
        Intent intent = getIntent();
        // carType, attractions and city are dereferenced without null checks in initCarInfo,
        // initView and at submit, so the launching Intent must supply all three.
        carType = (CarTypeBean) intent.getSerializableExtra("car");
        useId = intent.getLongExtra("useId", 0);
        carDate = intent.getStringExtra("date");
        useName = intent.getStringExtra("useName");
        attractions = (AttractionsBean) intent.getSerializableExtra("attractions");
        startAdd = intent.getStringExtra("startAddress");
        startAddAdd = intent.getStringExtra("startAddressAdd");
        city = (CityBean) intent.getSerializableExtra("city");

        // initView reads the fields that getView assigns, so getView must run first; the session
        // prefill below also needs the occupant fields from getView.
        initTitle();
        initCarInfo();
        getView();
        initView();
        session = new SessionAdapter(context);
        // The name field is filled from the session key "username" and the phone field from the
        // key "name".
        occupantNameTxt.setText(session.get("username"));
        occupantPhoneTxt.setText(session.get("name"));
        PassengerApp.openList.add(context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        session.close();
    }

    private void initView() {
        startAddressTxt.setText(startAdd);
        startAddressAddTxt.setText(startAddAdd);
        endAddressTxt.setText(attractions.getName());
        orderTimeTxt.setText(carDate);
        // Tapping the time label hands the root view and the label to SelectedDataListenter; at
        // submit the label's current text is used, whatever put it there.
        orderTimeTxt.setOnClickListener(new SelectedDataListenter(context, tmpView, orderTimeTxt));

    }

    /**
     * 初始化界面控件
     */
    private void getView() {
        tvYouHuiQuan = (TextView) findViewById(R.id.tv_book_detail_youhuiquan);
        occupantNameTxt = (EditText) findViewById(R.id.zhoubian_order_occupant_name);
        occupantPhoneTxt = (EditText) findViewById(R.id.zhoubian_order_occupant_phone);
        orderTimeTxt = (TextView) findViewById(R.id.zhoubian_order_car_time);
        startAddressTxt = (EditText) findViewById(R.id.zhoubian_order_start_add);
        startAddressAddTxt = (EditText) findViewById(R.id.zhoubian_order_start_address_add);
        endAddressTxt = (TextView) findViewById(R.id.zhoubian_order_end_address);
        tmpView = findViewById(R.id.zhoubianOrders);
    }

    private void initCarInfo() {
        carName = (TextView) findViewById(R.id.zhoubian_order_car_type);
        carPrice = (TextView) findViewById(R.id.zhoubian_order_car_price);
        carExceedTime = (TextView) findViewById(R.id.zhoubian_order_exceed_time);
        carExceedKilometer = (TextView) findViewById(R.id.zhoubian_order_exceed_kilometer);
        carMileageRestrictions = (TextView) findViewById(R.id.order_mileage_restrictions);
        carKongshiFee = (TextView) findViewById(R.id.order_kongshi_fee);
        carName.setText(carType.getName());
        carPrice.setText(carType.getPrice());
        carPrice.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
        // getString fills the resource's format placeholders with the price, then Html.fromHtml
        // renders any markup in the resulting text.
        carExceedTime.setText(Html.fromHtml(getString(R.string.exceed_time, carType.getExceedTimePrice())));
        carExceedTime.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
        carExceedKilometer.setText(Html.fromHtml(getString(R.string.exceed_kilometer, carType.getExceedKilometerPrice())));
        carExceedKilometer.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
        // This resource takes two arguments, the package time and the package kilometres, in that
        // order.
        carMileageRestrictions.setText(Html.fromHtml(getString(R.string.mileage_restrictions, carType.getPackagesTime(), carType.getPackagesKM())));
        carMileageRestrictions.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
        carKongshiFee.setText(Html.fromHtml(getString(R.string.kongshi_fee, carType.getDeadheadPrice())));
        carKongshiFee.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
    }

    /**
     * 设置头标题栏控件
     */
    private void initTitle() {
        titleBack = (ImageButton) findViewById(R.id.title_back);
        titleName = (TextView) findViewById(R.id.title_name);
        titleBtn = (Button) findViewById(R.id.title_btn);

        titleBack.setVisibility(View.VISIBLE);
        titleBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the form without submitting anything.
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
                String end = endAddressTxt.getText().toString().trim();
                // Checks run in the order name, phone, time, and only the first empty one is
                // reported; the start and end addresses are not checked.
                if (name == null || "".equals(name)) {
                    Toast.show(context, getString(R.string.null_occupant_name_hint), Toast.LENGTH_LONG);
                } else if (phone == null || "".equals(phone)) {
                    Toast.show(context, getString(R.string.null_occupant_phone_hint), Toast.LENGTH_LONG);
                } else if (time == null || "".equals(time)) {
                    Toast.show(context, getString(R.string.null_car_time_hint), Toast.LENGTH_LONG);
                } else {
                    // matches() needs the whole trimmed phone text to fit the pattern from the
                    // resource, not just part of it.
                    Pattern regex = Pattern.compile(getString(R.string.phone_expression));
                    Matcher matcher = regex.matcher(phone);
                    if (!matcher.matches()) {
                        Toast.show(context, getString(R.string.phone_illegal_hint), Toast.LENGTH_LONG);
                    } else {
                        // Shown before the request starts and dismissed in the callback's
                        // complete().
                        final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.submit_wait));
                        Calendar c = Calendar.getInstance();
                        // Calendar.getInstance starts at the current moment, so if parsing fails c
                        // keeps that moment and it is sent as the use time.
                        try {
                            c.setTime(new SimpleDateFormat("yyyy年MM月dd日HH时mm分").parse(time));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // 0 is sent when no coupon is chosen.
                        long id = 0;
                        try {
                            // A null tag makes the unboxing of the Long throw a
                            // NullPointerException, which is caught here, so id stays 0.
                            id = (Long) tvYouHuiQuan.getTag();
                        } catch (Exception e) {
                            // 此句报错，则表示没选优惠券。
                        }

                        LoadCallback<String> callback = new LoadCallback<String>() {
                            @Override
                            public void error(Throwable e) {
                                // An ETException carries its own message; any other failure is
                                // a network one.
                                if (e instanceof ETException) {
                                    Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
                                } else {
                                    Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void handle(String param) {
                                try {
                                    JSONObject object = new JSONObject(param);
                                    // A reply without an integer "error" field throws
                                    // JSONException and shows the same failure toast as an unknown
                                    // code.
                                    switch (object.getInt("error")) {
                                        case 0:
                                            Toast.show(context, object.getString("errormsg"), Toast.LENGTH_LONG);
                                            Intent intent = new Intent();
                                            intent.setClass(context, TabGroup.class);
                                            // Index 1 selects which tab TabGroup opens on.
                                            intent.putExtra("index", 1);
                                            startActivity(intent);
                                            break;
                                        //跳到支付界面
                                        case 1:
                                            Toast.show(context, object.getString("errormsg"), Toast.LENGTH_LONG);
                                            Intent paymentIntent = new Intent();
                                            paymentIntent.setClass(context, PayMent.class);
                                            // getInt coerces a numeric value to int, so an amount
                                            // of 12.5 arrives in PayMent as 12.
                                            paymentIntent.putExtra("account_money", object.getInt("accountMoney"));//我们账户内的金额
                                            paymentIntent.putExtra("coupon_amount", object.getInt("couponAmount"));//我们账户内的代金券金额
                                            paymentIntent.putExtra("need_money", object.getInt("needRecharge"));//需要充值的金额
                                            paymentIntent.putExtra("total_money", object.getInt("needPay"));//需要支付的总额
                                            paymentIntent.putExtra("isColse", 0);
                                            // The new order's id goes to PayMent as a long, so the
                                            // order can be paid there.
                                            paymentIntent.putExtra("orderId", object.getLong("orderId"));
                                            startActivity(paymentIntent);
                                            break;
                                        //账户需要充值，跳到充值界面
                                        case 2:
                                            Toast.show(context, object.getString("errormsg"), Toast.LENGTH_LONG);
                                            // Codes 2 and 3 take the same path: show the server's
                                            // message and open Recharge.
                                            context.startActivity(new Intent(context, Recharge.class));
                                            break;
                                        case 3:
                                            Toast.show(context, object.getString("errormsg"), Toast.LENGTH_LONG);
                                            context.startActivity(new Intent(context, Recharge.class));
                                            break;
                                        default:
                                            Toast.show(context, "下单失败", Toast.LENGTH_LONG);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.show(context, "下单失败", Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void complete() {
                                // Restores the normal background and makes the button clickable
                                // again once the request ends, whatever the outcome.
                                super.complete();
                                dialog.dismiss();
                                titleBtn.setBackgroundResource(R.drawable.title_btn_bg);
                                titleBtn.setClickable(true);
                            }

                            @Override
                            public void onStart() {
                                // The button stays unclickable from here until complete(), so taps
                                // during a request cannot send a second order.
                                super.onStart();
                                titleBtn.setBackgroundResource(R.drawable.title_btn_bg_nor);
                                titleBtn.setClickable(false);
                            }
                        };
                        // The argument order must match the submitOrder signature. The nulls and
                        // the 0 are sent as they stand, and the start address remark goes in the
                        // third slot of the trailing group.
                        PassengerApp.datas.submitOrder(
                                id,//优惠券ID
                                attractions.getId(),//目的地ID
                                useName,
                                carType.getId(), carType.getName(),//车型ID，车型名称
                                null,
                                carType.getPrice(),//价格
                                c.getTimeInMillis(),//用车日期
                                start,//出发地
                                end,//目的地
                                0,
                                null,
                                PassengerApp.mobile,//联系人电话
                                phone,//乘车人电话
                                name,//乘车人姓名
                                city.getId(),//城市id
                                city.getAdminCode(),//城市行政代码
                                null, null, startBz, null,
                                callback);
                    }
                }
            }
        });
    }

    /**
     * Fetches the user's available coupons and lists them in a dialog; the choice is stored on
     * tvYouHuiQuan, and the confirm button picks it up on the next submit.
     */
    public void doYouHuiQuan(View v) {
        LoadCallback<String> callback = new LoadCallback<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog stays up from the start of the request until complete()
                // dismisses it.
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
                // Any request failure gets this one generic toast.
                Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
            }

            @Override
            public void handle(String param) {
                try {
                    // A reply that is not a JSON array throws and reaches the catch below, which
                    // shows the same toast as a network error.
                    JSONArray array = new JSONArray(param);
                    if (array == null || array.length() == 0) {
                        // An empty list gives a toast and returns without opening the dialog.
                        Toast.show(context, "没有可用优惠券", Toast.LENGTH_LONG);
                        return;
                    }
                    // Receives the coupon object the user picks from the list.
                    Callback<JSONObject> callback1 = new Callback<JSONObject>() {
                        @Override
                        public void handle(JSONObject coupon) {
                            try {
                                tvYouHuiQuan.setText(coupon.getString("name"));
                                // getLong is autoboxed to a Long here, which is the type the
                                // submit path casts the tag to.
                                tvYouHuiQuan.setTag(coupon.getLong("customerCouponId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The dialog is given the whole array and calls callback1 with the picked
                    // element.
                    Window.showDlgList(context, "可用优惠券", array, callback1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.show(context, "数据异常，请检查网络", Toast.LENGTH_LONG);
                }
            }
        };
        // The request is keyed by the app-wide user id and mobile number.
        PassengerApp.datas.getAvailableYouHuiQuan(PassengerApp.userId, PassengerApp.mobile, callback);
    }

}
