/*
 * Collects the rental date and pick-up address for a day-rental booking and passes them on to
 * RizuOrders, together with the car, city and use values received from the previous screen. The
 * Next button only moves forward once both the date and the main address are filled in, and the
 * back button simply finishes.
 */
package cn.bravono.taxi.jiujiu.one;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.Listenter.SelectedDataListenter;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;

/**
 * 日租 用车信息
 */
public class Rizu extends BaseActivity {

	private ImageButton titleBack; // 返回按钮
	private TextView titleName; // 标题
	private Button titleBtn; // 下一步按钮
	private Rizu context; // 上下文对象
	/**
	 * car and city are only carried through: they arrive as Serializable extras and are forwarded
	 * unchanged to RizuOrders.
	 */
	private CarTypeBean car;
	private CityBean city;
	private TextView dateText;
	private EditText startAddressText;
	private EditText startAddressAddText;
	private long useId;
	private long cityAdminCode;
	private String useName;
	/**
	 * Root view handed to SelectedDataListenter together with dateText.
	 */
	private View tmpView; // 模拟布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rizu);
		context = this;
		
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		dateText = (TextView) findViewById(R.id.rizu_time);
		startAddressText = (EditText) findViewById(R.id.rizu_start_assress);
		// Supplementary address box; unlike the date and the main address it is not required and
		// may be forwarded empty.
		startAddressAddText = (EditText) findViewById(R.id.rizu_start_assress_add);
		tmpView = findViewById(R.id.rizu);
		
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		}
		});
		titleName.setText(R.string.car_info);
		titleBtn.setVisibility(View.VISIBLE);
		titleBtn.setText(R.string.next);
		titleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = dateText.getText().toString().trim();
				String startAddress = startAddressText.getText().toString().trim();
				String startAddressAdd = startAddressAddText.getText().toString().trim();
				// Both trimmed fields must be non-empty; the first empty one stops the click with
				// its own hint.
				if(null == time || "".equals(time)) {
					Toast.show(context, getString(R.string.null_car_time_hint), Toast.LENGTH_LONG);
					return;
				}
				if(null == startAddress || "".equals(startAddress)) {
					Toast.show(context, getString(R.string.null_start_address_hint), Toast.LENGTH_LONG);
					return;
				}
				
				Intent intent = new Intent();
				intent.setClass(context, RizuOrders.class);
				intent.putExtra("car", car);
				intent.putExtra("city", city);
				intent.putExtra("useId", useId);
				intent.putExtra("useName", useName);
				intent.putExtra("cityAdminCode", cityAdminCode);
				// The date goes under the key "date", and the main and supplementary addresses go
				// under separate keys for RizuOrders to read.
				intent.putExtra("date", time);
				intent.putExtra("startAddress", startAddress);
				intent.putExtra("startAddressAdd", startAddressAdd);
				context.startActivity(intent);
			}
		});
		
		// 接收页面传递过来的值
		Intent intent = this.getIntent();
		// Read after the listeners are set, but onCreate finishes before any click can run, so the
		// handlers always see these values.
		useId = intent.getLongExtra("useId", 0);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		car = (CarTypeBean) intent.getSerializableExtra("car");
		useName = intent.getStringExtra("useName");
		city = (CityBean) intent.getSerializableExtra("city");
		
		// Taps on the date field go to SelectedDataListenter, which is given the root view and
		// dateText.
		dateText.setOnClickListener(new SelectedDataListenter(context, tmpView, dateText));
		
		// Adds this screen to the shared PassengerApp.openList, as JiejiOrders also does.
		PassengerApp.openList.add(context);
	}
}
