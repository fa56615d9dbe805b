/*
 * Shows one taxi booking passed in the launching Intent and lets the passenger pay for it, cancel
 * it, rate it or open its driving track. onCreate does all the work once: it binds every view,
 * fills them from the BookBean, and picks which sections and buttons show from the order's state
 * code, its pay flag and the list type the caller sent. Payment posts the order number to
 * Config.ACCOUNT_PAY_URL and, depending on the JSON reply, opens either TabGroup or the PayMent
 * recharge screen. Cancelling goes through a confirm dialog and
 * PassengerApp.datas.cancelOrderPricel, then moves to HistoryBookListActivity. The fee breakdown
 * appears only for history orders.
 */
package cn.bravono.taxi.jiujiu.two;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.payment.PayMent;
import cn.bravono.taxi.jiujiu.two.adapter.BookAdapter;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity {

    /**
     * Holds this activity so anonymous listeners and HTTP callbacks can pass it as a Context; it
     * is assigned in onCreate before any listener is attached, so every click handler sees it set.
     */
    @SuppressWarnings("unused")
    private BookDetailActivity context;
    private TextView titleName;
    private ImageButton titleBack;
    private Button titleBtn;
    /**
     * List type from the Intent extra "type", defaulting to BookAdapter.BOOKLIST_ACTIVE; only
     * BOOKLIST_HISTORY unlocks the rating row, the track picture entry and the fee breakdown.
     */
    private int type;

    /**
     * Text views for the summary, state, driver, rating and the collapsible "more" section; all
     * are bound once in onCreate and filled straight from the order.
     */
    TextView book_d_cancel_btn, book_d_money_value, book_d_s_e_value,
            book_d_state_value, book_d_type_value, book_d_num_value,
            book_d_car_value, book_d_driver_name, book_d_driver_mobile,
            book_d_s_e_btn, book_d_car_type_value, book_d_passenger_name,
            book_d_passenger_mobile, book_d_mileageFree_time_value,
            book_d_mileageFree_mileage_value, book_d_overmileage_value,
            book_d_overtime_value, book_d_cartype_money_value,
            book_d_usetime_value, book_d_startaddr_value,
            book_d_endaddr_value, book_d_coupon_value,
            book_d_note_moneyNum, book_d_note_name,
            book_d_note_addr;

	/**
	 * Fee breakdown cells, filled by showDetailPrice only for history orders, each with a yuan
	 * suffix.
	 */
	TextView book_d_fee_allaccount,book_d_fee_needpay,book_d_fee_basemoney,
			book_d_fee_outoftime_pay,book_d_fee_outofdistance_pay,
			book_d_fee_hightspeed_pay,book_d_fee_stop_pay,book_d_fee_nightservice_pay,
			book_d_fee_extra_pay;

	View book_detail_fee_detail_layout;

    /**
     * Containers whose visibility the state switch and the "more" toggle change; book_d_more_view
     * is the collapsible section.
     */
    View book_d_more_view, book_d_s_e_layout, book_d_more_btn_view,
            book_d_driver_layout,track_pic_layout;

    CheckBox book_d_more_cbox;

    ProgressDialog progressDialog;

    ImageView book_d_type_img;

    // 是否显示其它明细布局
    boolean isVisible = false;

    // 订单号
    long orderId = 0l;

    /**
     * The booking being shown, read from the "order" extra; onCreate dereferences it without a
     * null check, so callers must always supply it.
     */
    BookBean order = null;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 60:
                break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail);

        // Read before any view logic because the state-4 branch and showDetailPrice both branch on
        // it.
        this.type = getIntent().getIntExtra("type", BookAdapter.BOOKLIST_ACTIVE);

        this.order = (BookBean) getIntent().getSerializableExtra("order");

        context = this;

        // Registers this activity in the static PassengerApp.openList shared by the whole
        // application.
        PassengerApp.openList.add(context);

        titleBack = (ImageButton) findViewById(R.id.title_back);
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.book_detail_title_name);
        titleBack.setVisibility(View.VISIBLE);

        titleBtn = (Button) findViewById(R.id.title_btn);
        // Made visible here but hidden again at the state switch; only the unpaid case of states 0
        // and 11 shows it once more.
        titleBtn.setText(R.string.book_detail_btn_pay);
        titleBtn.setVisibility(View.VISIBLE);

        titleBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                BookDetailActivity.this.finish();
            }
        });

		book_detail_fee_detail_layout = findViewById(R.id.book_detail_fee_detail_layout);
		book_d_fee_allaccount = (TextView) findViewById(R.id.book_d_fee_allaccount);
		book_d_fee_needpay = (TextView) findViewById(R.id.book_d_fee_needpay);
		book_d_fee_basemoney = (TextView) findViewById(R.id.book_d_fee_basemoney);
		book_d_fee_outoftime_pay = (TextView) findViewById(R.id.book_d_fee_outoftime_pay);
		book_d_fee_outofdistance_pay = (TextView) findViewById(R.id.book_d_fee_outofdistance_pay);
		book_d_fee_hightspeed_pay = (TextView) findViewById(R.id.book_d_fee_hightspeed_pay);
		book_d_fee_stop_pay = (TextView) findViewById(R.id.book_d_fee_stop_pay);
		book_d_fee_nightservice_pay = (TextView) findViewById(R.id.book_d_fee_nightservice_pay);
		book_d_fee_extra_pay = (TextView) findViewById(R.id.book_d_fee_extra_pay);

        book_d_type_img = (ImageView) findViewById(R.id.book_d_type_img);
        book_d_type_value = (TextView) findViewById(R.id.book_d_type_value);
        book_d_num_value = (TextView) findViewById(R.id.book_d_num_value);
        book_d_state_value = (TextView) findViewById(R.id.book_d_state_value);
        book_d_cancel_btn = (TextView) findViewById(R.id.book_d_cancel_btn);
        book_d_driver_name = (TextView) findViewById(R.id.book_d_driver_name);
        book_d_driver_mobile = (TextView) findViewById(R.id.book_d_driver_mobile);
        book_d_car_value = (TextView) findViewById(R.id.book_d_car_value);
        book_d_money_value = (TextView) findViewById(R.id.book_d_money_value);
        book_d_s_e_value = (TextView) findViewById(R.id.book_d_s_e_value);
        book_d_s_e_btn = (TextView) findViewById(R.id.book_d_s_e_btn);

        book_d_s_e_layout = findViewById(R.id.book_d_s_e_layout);
        book_d_more_cbox = (CheckBox) findViewById(R.id.book_d_more_cbox);

        book_d_passenger_name = (TextView) findViewById(R.id.book_d_passenger_name);
        book_d_passenger_mobile = (TextView) findViewById(R.id.book_d_passenger_mobile);
        book_d_car_type_value = (TextView) findViewById(R.id.book_d_car_type_value);
        book_d_mileageFree_time_value = (TextView) findViewById(R.id.book_d_mileageFree_time_value);
        book_d_mileageFree_mileage_value = (TextView) findViewById(R.id.book_d_mileageFree_mileage_value);
        book_d_overmileage_value = (TextView) findViewById(R.id.book_d_overmileage_value);
        book_d_overtime_value = (TextView) findViewById(R.id.book_d_overtime_value);
        book_d_cartype_money_value = (TextView) findViewById(R.id.book_d_cartype_money_value);
        book_d_usetime_value = (TextView) findViewById(R.id.book_d_usetime_value);
        book_d_startaddr_value = (TextView) findViewById(R.id.book_d_startaddr_value);
        book_d_endaddr_value = (TextView) findViewById(R.id.book_d_endaddr_value);
        book_d_coupon_value = (TextView) findViewById(R.id.book_d_coupon_value);
        book_d_note_moneyNum = (TextView) findViewById(R.id.book_d_note_moneyNum);
        book_d_note_name = (TextView) findViewById(R.id.book_d_note_name);
        book_d_note_addr = (TextView) findViewById(R.id.book_d_note_addr);
        book_d_more_view = findViewById(R.id.book_d_more_view);
        book_d_more_btn_view = findViewById(R.id.book_d_more_btn_view);
        book_d_driver_layout = findViewById(R.id.book_d_driver_layout);
		track_pic_layout = findViewById(R.id.track_pic_layout);

		/** 司机轨迹图 */
		track_pic_layout.setVisibility(View.GONE);
		track_pic_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(context,TrackPictureActivity.class);
				// TrackPictureActivity gets the order id as a String under "bookId", not the order
				// number used by pay and cancel.
				intent.putExtra("bookId",String.valueOf(order.getId()));
				startActivity(intent);
			}
		});

        // Picks the type icon from the use id: 1 to 4 each have their own drawable and any other
        // value gets the default one. intValue() unboxes, so a null use id throws here.
        switch (order.getUseId().intValue()) {
        case 1:
            book_d_type_img.setBackgroundResource(R.drawable.jieji);
            break;
        case 2:
            book_d_type_img.setBackgroundResource(R.drawable.songji);
            break;
        case 3:
            book_d_type_img.setBackgroundResource(R.drawable.rizu);
            break;
        case 4:
            book_d_type_img.setBackgroundResource(R.drawable.banrizu);
            break;
        default:
            book_d_type_img.setBackgroundResource(R.drawable.zhoubian);
            break;
        }

        book_d_type_value.setText(order.getUseName());

        // String concatenation turns the order number into text; a null number would display as
        // "null".
        book_d_num_value.setText(order.getOrderNum()+"");

        titleBtn.setVisibility(View.GONE);
        /***************************** 设置订单状态信息 *******************************/
        switch (order.getState()) {
        case 0:
        case 11:
            // Within states 0 and 11 the pay flag chooses "awaiting payment" (0, also shows the
            // pay button) or "paid" (1); any other flag value leaves the label unset.
            switch (order.getIsPay()) {
            case 0:
                book_d_state_value.setText("待付款");
                titleBtn.setVisibility(View.VISIBLE);
                break;
            case 1:
                book_d_state_value.setText("已付款");
                break;
            }
            book_d_s_e_layout.setVisibility(View.GONE);
            book_d_driver_layout.setVisibility(View.GONE);
            break;
        case 1:
            book_d_state_value.setText("预约成功");
            book_d_s_e_layout.setVisibility(View.GONE);
            book_d_driver_layout.setVisibility(View.GONE);
            break;
        // States 2, 3 and 9 share the "vehicle arranged" label and show the driver, while the
        // cancel button stays visible.
        case 2:
        case 3:
        case 9:
            book_d_state_value.setText("车辆安排成功");
            book_d_s_e_layout.setVisibility(View.GONE);
            book_d_driver_name.setText(order.getDriverName());
            book_d_driver_mobile.setText(order.getDriverMobile());
            book_d_driver_layout.setVisibility(View.VISIBLE);
            break;
        // Finished service: cancel is hidden, the driver is shown, and the rating row stays only
        // for history lists, where the track entry is also revealed.
        case 4:
            book_d_cancel_btn.setVisibility(View.GONE);
            book_d_state_value.setText("服务结束");
            book_d_s_e_layout.setVisibility(View.VISIBLE);
            book_d_driver_name.setText(order.getDriverName());
            book_d_driver_mobile.setText(order.getDriverMobile());
            book_d_driver_layout.setVisibility(View.VISIBLE);
            if (this.type == BookAdapter.BOOKLIST_HISTORY) {
				track_pic_layout.setVisibility(View.VISIBLE);
                // A null satisfaction means not yet rated; the rate button opens
                // BookServiceEvaluateActivity with the order number, and finish() drops this
                // screen from the back stack.
                if (order.getSatisfaction() == null) {
                    book_d_s_e_value.setText("未评价");
                    book_d_s_e_btn.setVisibility(View.VISIBLE);
                    book_d_s_e_btn.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context,
                                    BookServiceEvaluateActivity.class);
                            intent.putExtra("orderNum", order.getOrderNum());
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    // Unboxes the satisfaction: 0, 1 and 2 map to three rating labels from
                    // unsatisfied to very satisfied; any other value leaves the text as set in the
                    // layout.
                    switch (order.getSatisfaction()) {
                    case 0:
                        book_d_s_e_value.setText("不满意");
                        break;
                    case 1:
                        book_d_s_e_value.setText("一般");
                        break;
                    case 2:
                        book_d_s_e_value.setText("非常满意");
                        break;
                    }
                    book_d_s_e_btn.setVisibility(View.GONE);
                }
            } else {
                book_d_s_e_layout.setVisibility(View.GONE);
            }
            break;
        // States 5 to 7 are labelled cancelled; the driver row shows only when a non-empty driver
        // name exists, checked as null first and then empty.
        case 5:
        case 6:
        case 7:
            book_d_cancel_btn.setVisibility(View.GONE);
            book_d_s_e_layout.setVisibility(View.GONE);
            if (order.getDriverName() == null) {
                book_d_driver_layout.setVisibility(View.GONE);
            } else if (order.getDriverName().equals("")) {
                book_d_driver_layout.setVisibility(View.GONE);
            } else {
            	book_d_driver_name.setText(order.getDriverName());
                book_d_driver_mobile.setText(order.getDriverMobile());
                book_d_driver_layout.setVisibility(View.VISIBLE);
            }
            book_d_state_value.setText("服务已取消");// 没有司机时则不显示
            titleBtn.setVisibility(View.GONE);
            break;
        // State 8 is labelled expired and uses the same driver-name test as the cancelled states.
        case 8:
            book_d_cancel_btn.setVisibility(View.GONE);
            book_d_s_e_layout.setVisibility(View.GONE);
            if (order.getDriverName() == null) {
                book_d_driver_layout.setVisibility(View.GONE);
            } else if (order.getDriverName().equals("")) {
                book_d_driver_layout.setVisibility(View.GONE);
            } else {
            	book_d_driver_name.setText(order.getDriverName());
                book_d_driver_mobile.setText(order.getDriverMobile());
                book_d_driver_layout.setVisibility(View.VISIBLE);
            }
            book_d_state_value.setText("已失效");// 没有司机时则不显示
            titleBtn.setVisibility(View.GONE);
            break;
        // State 10 shows the "vehicle arranged" label like 2, 3 and 9 but also hides the cancel
        // button.
        case 10:
            book_d_state_value.setText("车辆安排成功");// 此处会有司机电话
            book_d_cancel_btn.setVisibility(View.GONE);
            book_d_s_e_layout.setVisibility(View.GONE);
            book_d_driver_name.setText(order.getDriverName());
            book_d_driver_mobile.setText(order.getDriverMobile());
            book_d_driver_layout.setVisibility(View.VISIBLE);
            break;
        }

        // Pay flow: a modal progress dialog runs while the order is posted, and onFinish dismisses
        // it after either onSuccess or onFailure.
        titleBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final ProgressDialog dialog = ProgressDialog.show(context, "",
                        getString(R.string.submit_wait));
                AsyncHttpClient client = new AsyncHttpClient();
                // The server takes the order number without its first four characters, parsed as a
                // long: for example a number printed as "AB12345678" is sent as 345678. The
                // printed number must be over four characters long with only digits after them, or
                // substring or Long.valueOf throws before any request is made.
                RequestParams params = new RequestParams("orderNum",
                        Long.valueOf(order.getOrderNum().toString().substring(4)));
                client.post(Config.ACCOUNT_PAY_URL, params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onFinish() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onSuccess(String arg0) {
                                super.onSuccess(arg0);

                                try {
                                    JSONObject json = new JSONObject(arg0);

                                    // error 0 means paid: a toast confirms and TabGroup opens with
                                    // "index" 1.
                                    if (json.getInt("error") == 0) {
                                        Toast.show(context, context
                                                .getString(R.string.pay_successful), Toast.LENGTH_LONG);
                                        Intent intent = new Intent();
                                        intent.setClass(context, TabGroup.class);
                                        intent.putExtra("index", 1);
                                        startActivity(intent);
                                    } else {
                                        // Any other error code shows the server's errormsg first,
                                        // then reads "datas", itself a JSON string, for the
                                        // amounts PayMent needs to offer a recharge.
                                        Toast.show(context,
                                                json.getString("errormsg"), Toast.LENGTH_LONG);
                                        String datas = json.getString("datas");
                                        Intent intent = new Intent();
                                        JSONObject jsonDatas = new JSONObject(
                                                datas);
                                        intent.setClass(context, PayMent.class);
                                        intent.putExtra("account_money",
                                                jsonDatas.getInt("accountMoney"));
                                        intent.putExtra("coupon_amount",
                                                jsonDatas.getInt("couponAmount"));
                                        intent.putExtra("need_money",
                                                jsonDatas.getInt("needRecharge"));
                                        intent.putExtra("total_money",
                                                jsonDatas.getInt("needPay"));
                                        // PayMent receives "isColse" as 0 and "orderId" as the
                                        // same truncated order number sent in the request.
                                        intent.putExtra("isColse", 0);
                                        intent.putExtra("orderId", Long
                                                .valueOf(order.getOrderNum()
                                                        .toString()
                                                        .substring(4)));
                                        startActivity(intent);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error,
                                    String content) {
                                super.onFailure(error, content);
                                error.printStackTrace();
                                // Timeouts and refused connections get their own prompts; every
                                // other failure shows a generic "payment failed" toast.
                                if(error instanceof SocketTimeoutException){
                                    Toast.show(BookDetailActivity.this.context, context.getString(R.string.socket_timeout_exception_prompt), Toast.LENGTH_LONG);
                                }else if(error instanceof ConnectException){
                                    Toast.show(BookDetailActivity.this.context, context.getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
                                }else{
                                    Toast.show(BookDetailActivity.this.context, "支付失败", Toast.LENGTH_LONG);
                                }
                            
                                
                            }
                        });
            }
        });

        /***********************************取消订单*******************************/
        book_d_cancel_btn.setClickable(true);
        book_d_cancel_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only states 0, 1, 2, 3, 9 and 11 open the confirm dialog; the other states fall
                // to default and the tap does nothing, which matches the branches above that hide
                // the button.
                switch (order.getState()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 9:
                case 11:
                    // 订单取消
                    final View view = LayoutInflater.from(BookDetailActivity.this.context).inflate(R.layout.confirm_dialog, null);
                    final TextView msg = (TextView) view.findViewById(R.id.dialog_message);
                    final Button sure = (Button) view.findViewById(R.id.dialog_confirm);
                    final Button cancel = (Button) view.findViewById(R.id.dialog_cancel);
                    msg.setText("您确定要取消此订单吗？");
                    view.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));

                    // Built on the application context rather than this activity, so the window is
                    // typed TYPE_SYSTEM_ALERT to be allowed to show; Android requires the
                    // SYSTEM_ALERT_WINDOW permission for that type.
                    final AlertDialog dialog = new AlertDialog.Builder(
                            getApplicationContext()).create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.setView(view);
                    WindowManager.LayoutParams layoutParams = dialog.getWindow()
                            .getAttributes();
                    // Stretches the confirm dialog across the full screen width while its height
                    // wraps the inflated layout.
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(layoutParams);
                    dialog.show();
                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    sure.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Closes the confirm dialog first; the ProgressDialog declared next
                            // shadows the name, so every use of dialog inside the callback refers
                            // to the progress dialog.
                            dialog.dismiss();
                            final ProgressDialog dialog = ProgressDialog
                                    .show(context, "",
                                            getString(R.string.submit_wait));
                            // Cancellation is sent with the full order number as a String, unlike
                            // payment, which strips the first four characters.
                            PassengerApp.datas.cancelOrderPricel(String.valueOf(order.getOrderNum()), new LoadCallback<String>() {

                                        @Override
                                        public void error(Throwable e) {
                                            // Only ETException messages reach the user; any other
                                            // error is dropped silently and only complete()
                                            // dismisses the progress dialog.
                                            if(e instanceof ETException){
                                                Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
                                            }
                                        }

                                        @Override
                                        public void handle(String entity) {
                                            // On success the server's reply text is toasted, the
                                            // history list opens and this screen is closed.
                                            Toast.show(context,entity, Toast.LENGTH_LONG);
                                            Intent intent = new Intent(context, HistoryBookListActivity.class);
                                            startActivity(intent);
                                            BookDetailActivity.this.finish();
                                        }

                                        @Override
                                        public void complete() {
                                            super.complete();
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    });
                    break;
                default:
                    break;
                }
            }
        });

        /***********************************基本信息*******************************/
        book_d_car_value.setText(order.getTaximodelsName());

        // A null or empty paid amount shows "0"; otherwise the value is concatenated into text as
        // it is.
        if (order.getPaid() == null) {
            book_d_money_value.setText("0");
        } else if (order.getPaid().equals("")) {
            book_d_money_value.setText("0");
        } else {
            book_d_money_value.setText(order.getPaid() + "");
        }
        book_d_money_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);

        /***********************************更多*******************************/

        book_d_passenger_name.setText(order.getPassengerName());
        book_d_passenger_mobile.setText(order.getPassengerPhone());
        book_d_car_type_value.setText(order.getTaximodelsName());
        // Package time and package mileage follow the same rule: null or empty shows "0".
        if (order.getPackagesTime() == null) {
            book_d_mileageFree_time_value.setText("0");
        } else if (order.getPackagesTime().equals("")) {
            book_d_mileageFree_time_value.setText("0");
        } else {
            book_d_mileageFree_time_value.setText(order.getPackagesTime());
        }
        book_d_mileageFree_time_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

        if (order.getPackagesKM() == null) {
            book_d_mileageFree_mileage_value.setText("0");
        } else if (order.getPackagesKM().equals("")) {
            book_d_mileageFree_mileage_value.setText("0");
        } else {
            book_d_mileageFree_mileage_value.setText(order.getPackagesKM());
        }
        book_d_mileageFree_mileage_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

        book_d_overmileage_value.setText(order.getExcessMileagePrice());
        book_d_overmileage_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

        // The excess-time price string is parsed, doubled and truncated toward zero: "12.5" gives
        // 25, "12.3" gives 24 (24.6 truncated). A null or non-numeric price throws from
        // Float.valueOf.
        book_d_overtime_value.setText((int) (Float.valueOf(order.getExcessTimePrice()) * 2f)
                + "");
        book_d_overtime_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);

        // Flag fall uses the same null-or-empty-to-"0" rule as the paid amount.
        if (order.getFlagFall() == null) {
            book_d_cartype_money_value.setText("0");
        } else if (order.getFlagFall().equals("")) {
            book_d_cartype_money_value.setText("0");
        } else {
            book_d_cartype_money_value.setText(order.getFlagFall());
        }
        book_d_cartype_money_value.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        
        if(order.getUseTime()!=null&&!"".equals(order.getUseTime())){
            // The pattern writes year, month, day, hour and minute with Chinese unit characters
            // after each field, with two-digit zero-padded month, day, hour and minute; a missing
            // or empty use time shows "unknown" instead.
            SimpleDateFormat date=new SimpleDateFormat("yyyy年MM月dd日HH时mm分"); 
            
             // SimpleDateFormat.format accepts a Date or a Number; any other object type throws
             // IllegalArgumentException.
             String useTime=date.format(order.getUseTime());
             
            book_d_usetime_value.setText(useTime);
            book_d_usetime_value.setVisibility(View.VISIBLE);
        }else{
            book_d_usetime_value.setText("未知");
            book_d_usetime_value.setVisibility(View.VISIBLE);
        }
        // TextUtils.isEmpty covers both null and "": with address "X" and note "Y" the label reads
        // "X(Y)"; without a note it is just "X".
        if(TextUtils.isEmpty(order.getUseAddrBz())){
            book_d_startaddr_value.setText(order.getUseAddr());
        }else{
            book_d_startaddr_value.setText(order.getUseAddr()+"("+order.getUseAddrBz()+")");    
        }
        
        book_d_endaddr_value.setText(order.getEndAddr());

        // An empty or null coupon name shows a "no coupon yet" placeholder.
        if(TextUtils.isEmpty(order.getCouponName())){
            book_d_coupon_value.setText("暂无优惠券");
        }
        else{
            book_d_coupon_value.setText(order.getCouponName());
        }
        
          // Only null is replaced by 0 here, so an empty paid value gives the invoice-amount
          // prefix followed directly by the yuan suffix.
          if (order.getPaid() == null) {
            book_d_note_moneyNum.setText("发票金额"+ "0元");
          }else{
            book_d_note_moneyNum.setText("发票金额"+ order.getPaid() + "元");
          }
        
        // Invoice title and mailing address each fall back to "none" when null or empty.
        if(order.getInvoiceTitle()==null){
            book_d_note_name.setText("无");
          }else{
              if(order.getInvoiceTitle().equals("")){
                  book_d_note_name.setText("无");
              }else{
                  book_d_note_name.setText(order.getInvoiceTitle());
              }

          }
        if(order.getMailAdd()==null){
            book_d_note_addr.setText("无");
        }else{
            if(order.getMailAdd().equals("")){
                book_d_note_addr.setText("无");
            }else{
                book_d_note_addr.setText(order.getMailAdd());    
            }
            
        }
        // Shows or hides the extra section whenever the box changes, whether the user ticked it or
        // the button below set it.
        book_d_more_cbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (book_d_more_cbox.isChecked()) {
                    book_d_more_view.setVisibility(View.VISIBLE);
                } else {
                    book_d_more_view.setVisibility(View.GONE);
                }
            }
        });

        // Flips isVisible, sets the section's visibility and syncs the checkbox; setChecked then
        // fires the listener above, which applies the same visibility again.
        book_d_more_btn_view.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                isVisible = !isVisible;
                if (isVisible) {
                    book_d_more_view.setVisibility(View.VISIBLE);
                    book_d_more_cbox.setChecked(true);
                } else {
                    book_d_more_view.setVisibility(View.GONE);
                    book_d_more_cbox.setChecked(false);
                }
            }
        });
        
        // Runs last, after type and order are set and the fee views are bound.
        showDetailPrice();
    }
    
    
    /**
     * History orders show every fee with a yuan suffix; string concatenation prints a null fee as
     * "null元". Any other list type hides the whole breakdown.
     */
    private void showDetailPrice(){
    	if(this.type==BookAdapter.BOOKLIST_HISTORY){
    		book_detail_fee_detail_layout.setVisibility(View.VISIBLE);
    		book_d_fee_allaccount.setText(order.getTotalFee()+"元");
    		book_d_fee_needpay.setText(order.getNeedPay()+"元");
    		book_d_fee_basemoney.setText(order.getFlagFall()+"元");
    		book_d_fee_outoftime_pay.setText(order.getExcessTimeFee()+"元");
    		book_d_fee_outofdistance_pay.setText(order.getExcessMileageFee()+"元");
    		book_d_fee_hightspeed_pay.setText(order.getHighCost()+"元");
    		book_d_fee_stop_pay.setText(order.getParkingFee()+"元");
    		book_d_fee_nightservice_pay.setText(order.getNightFee()+"元");
    		book_d_fee_extra_pay.setText(order.getSurchage()+"元");
    	}else{
    		book_detail_fee_detail_layout.setVisibility(View.GONE);
    	}
    }

    /**
     * Only calls through to the base class; no state is saved or released on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

}
