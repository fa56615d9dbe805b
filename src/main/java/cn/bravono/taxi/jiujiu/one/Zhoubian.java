/*
 * Collects a date and a start address for a trip to a chosen attraction. It then forwards them,
 * together with the car, user, city and attraction received from the launching intent, to
 * ZhoubianOrders. onCreate binds the views and wires the back and next buttons. It then reads the
 * extras, shows the attraction name as the fixed destination, and puts today's date in the date
 * field's tag before attaching SelectedDataListenter.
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
import cn.bravono.taxi.jiujiu.one.bean.AttractionsBean;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;

import java.util.Calendar;

public class Zhoubian extends BaseActivity {
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;
	
	private TextView dateText;
	private EditText startAddressText;
	private EditText startAddressAddText;
	private TextView endAddressText;

	private CarTypeBean car;
	private long useId;
	private String useName;
	private long cityAdminCode;
	private AttractionsBean attractions;
	private View tmpView;
	private CityBean city;
	private Zhoubian context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhoubian);
		context = this;
		
		titleBack = (ImageButton)findViewById(R.id.title_back);
		titleName = (TextView)findViewById(R.id.title_name);
		titleBtn = (Button)findViewById(R.id.title_btn);
		dateText = (TextView)findViewById(R.id.zhoubian_time);
		startAddressText = (EditText)findViewById(R.id.zhoubian_start_assress);
		startAddressAddText = (EditText)findViewById(R.id.zhoubian_start_assress_add);
		endAddressText = (TextView)findViewById(R.id.zhoubian_end_address);
		tmpView = findViewById(R.id.zhoubian);
		
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleName.setText(R.string.car_info);
		titleBtn.setVisibility(View.VISIBLE);
		titleBtn.setText(R.string.next);
		// Requires a non-empty date and start address, checked in that order; the extra start text
		// may be empty and is passed on as is.
		titleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = dateText.getText().toString().trim();
				String startAddress = startAddressText.getText().toString().trim();
				String startAddressAdd = startAddressAddText.getText().toString().trim();
				String endAddress = endAddressText.getText().toString().trim();
				if(date!=null&&!"".equals(date)){
					if(startAddress!=null&&!"".equals(startAddress)){
						Intent intent = new Intent();
						intent.setClass(context, ZhoubianOrders.class);
						intent.putExtra("car", car);
						intent.putExtra("attractions", attractions);
						intent.putExtra("useId", useId);
						intent.putExtra("useName", useName);
						intent.putExtra("cityAdminCode", cityAdminCode);
						intent.putExtra("date", date);
						intent.putExtra("startAddress", startAddress);
						intent.putExtra("startAddressAdd", startAddressAdd);
						intent.putExtra("city", city);
						
						startActivity(intent);
					}else{
						Toast.show(context, getString(R.string.null_start_address_hint),Toast.LENGTH_LONG);
					}
				}else{
					Toast.show(context, getString(R.string.null_car_time_hint),Toast.LENGTH_LONG);
				}
			}
		});
		
		// Read after the listeners are attached, which works because the next button only reads
		// these fields when tapped. The "attractions" extra must be present, since its name is
		// used directly.
		Intent intent = getIntent();
		useId = intent.getLongExtra("useId",0);
		cityAdminCode = intent.getLongExtra("cityAdminCode",0);
		car = (CarTypeBean)intent.getSerializableExtra("car");
		useName = intent.getStringExtra("useName");
		attractions = (AttractionsBean)intent.getSerializableExtra("attractions");
		city = (CityBean)intent.getSerializableExtra("city");
		
		endAddressText.setText(attractions.getName());
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January is stored as 0 in this tag.
		int[] tag = {c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)};
	    dateText.setTag(tag);
	    dateText.setOnClickListener(new SelectedDataListenter(context, tmpView, dateText));
	    
	    PassengerApp.openList.add(context);
	}

}
