/*
 * First screen for booking an airport drop-off. It collects the pickup time, start address,
 * optional address note and airport, then forwards them to SongjiOrders with the car, city and use
 * data it got from its own Intent. While it loads, onCreate fetches the city's airports and only
 * attaches the airport picker once they arrive. onStart creates the Baidu MKSearch. Each edit of
 * the start address runs a suggestion search, and the results refill the adapter behind the
 * autocomplete field.
 */
package cn.bravono.taxi.jiujiu.one;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.Listenter.SelectedAirportListenter;
import cn.bravono.taxi.jiujiu.Listenter.SelectedDataListenter;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.one.bean.AirportBean;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 送机
 *
 */
public class Songji extends BaseActivity {

	/**
	 * Holds this activity for use as a Context inside the anonymous listeners.
	 */
	private Songji context;
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;
	
	private TextView dateText;
	private AutoCompleteTextView startAddressText;
	private EditText startAddressAddText;
	private TextView airportText;
	
	private long useId;
	private long cityAdminCode;
	private CarTypeBean car;
	private String useName;
	private CityBean city;
	
	/**
	 * Stays empty until the airport list loads; handle() then replaces it with the airport names.
	 */
	private String[] airports = new String[]{};
	
	private View tmpView; //视图
	
	/**
	 * Null until onStart creates it; the text watcher uses it for suggestion searches.
	 */
	private MKSearch search = null;
	/**
	 * Feeds the start-address AutoCompleteTextView; the suggestion callback replaces its contents.
	 */
	private ArrayAdapter<String> adapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songji);
		
		context = this;
		
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		dateText = (TextView) findViewById(R.id.songji_time);
		startAddressText = (AutoCompleteTextView) findViewById(R.id.songji_start_assress);
		startAddressAddText = (EditText) findViewById(R.id.songji_start_assress_add);
		airportText = (TextView) findViewById(R.id.songji_airport);
		// 实例化
		adapter = new ArrayAdapter<String>(context, R.layout.option_item, R.id.item_text);
		startAddressText.setAdapter(adapter);
		//点击事件所需id
		tmpView = findViewById(R.id.songji);
		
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
		titleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String date = dateText.getText().toString().trim();
				String startAddress = startAddressText.getText().toString().trim();
				String startAddressAdd = startAddressAddText.getText().toString().trim();
				String airport = airportText.getText().toString().trim();
				// Date, start address and airport are checked in that order, each with its own
				// hint; the address note may stay empty.
				if(date !=null && !"".equals(date)){
					if(startAddress !=null && !"".equals(startAddress)){
						if(airport !=null && !"".equals(airport)){
							Intent intent = new Intent();
							intent.setClass(context, SongjiOrders.class);
							// Forwards the car, city and use data unchanged along with the four
							// values the user entered.
							intent.putExtra("car", car);
							intent.putExtra("city", city);
							intent.putExtra("useId", useId);
							intent.putExtra("useName", useName);
							intent.putExtra("cityAdminCode", cityAdminCode);
							intent.putExtra("date", date);
							intent.putExtra("startAddress", startAddress);
							intent.putExtra("startAddressAdd", startAddressAdd);
							intent.putExtra("airport", airport);
							startActivity(intent);
						}else{
							Toast.show(context, getString(R.string.null_songji_airport_hint), Toast.LENGTH_LONG);
						}
					}else{
						Toast.show(context, getString(R.string.null_start_address_hint), Toast.LENGTH_LONG);
					}
				}else{
					Toast.show(context, getString(R.string.null_car_time_hint), Toast.LENGTH_LONG);
				}
			}
		});
		
		// The Intent must be read before getAirport below, which needs city.
		Intent intent = getIntent();
		useId = intent.getLongExtra("useId", 0);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		car = (CarTypeBean) intent.getSerializableExtra("car");
		useName = intent.getStringExtra("useName");
		city = (CityBean) intent.getSerializableExtra("city");
		
		dateText.setOnClickListener(new SelectedDataListenter(context, tmpView, dateText));
		
		PassengerApp.openList.add(context);
		
		// Blocks the screen until the airport request ends; complete() dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.load_datas));
		PassengerApp.datas.getAirport(city.getId(), city.getAdminCode(), new LoadCallback<String>() {
			
			@Override
			public void error(Throwable e) {
				if(e instanceof ETException){
					Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
				}else{
					Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
				}
			}
			
			@SuppressWarnings("serial")
			@Override
			public void handle(String datas) {
				// The anonymous TypeToken subclass captures the generic list type for Gson; the
				// serial warning is suppressed because of it.
				Type airportType = new TypeToken<ArrayList<AirportBean>>(){}.getType();
				ArrayList<AirportBean> airInfo = Config.gson.fromJson(datas, airportType);
				// Sized to the parsed list; two airports give names at indexes 0 and 1.
				airports = new String[airInfo.size()];
				for(int i = 0;i < airInfo.size();i++){
					airports[i] = airInfo.get(i).getName();
				}
				
				// Attached only after a successful load, so before that, or after an error,
				// tapping the airport field opens no picker.
				airportText.setOnClickListener(new SelectedAirportListenter(context, tmpView, airportText, airports));
			}
			
			@Override
			public void complete() {
				super.complete();
				dialog.dismiss();
			}
			
			
		});
		
		// Every change to the start address starts a suggestion search limited to the city's name.
		startAddressText.addTextChangedListener(new TextWatcher(){

            // 在EditText的内容改变前，调用该方法
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // 当EditText的内容改变时，调用该方法
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                //搜索提示 参数一为：搜索关键字，参数二：所在地区
                search.suggestionSearch(s.toString(), city.getName());
            }

            // 在EditText的内容改变后，调用该方法
            @Override
            public void afterTextChanged(Editable s) {
            }
        }); 
	}
	
	@Override
	protected void onStart() {
    	super.onStart();
        // Creates a new MKSearch each time the activity starts, bound to the app's shared map
        // manager.
        search = new MKSearch(); 
        search.init(PassengerApp.mBMapManager, new MKSearchListener(){

			@Override
			public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
				
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
				
			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
				// Searches with no result or no suggestion list leave the current suggestions in
				// place.
				if(res == null || res.getAllSuggestions() == null){
                  return;
              }
              //添加加搜索记录到列表
              // Each search's suggestions replace the earlier ones.
              adapter.clear();
              for(MKSuggestionInfo info : res.getAllSuggestions()){
                  // Suggestions without a key are skipped, so only non-null strings reach the
                  // adapter.
                  if(info.key != null)
                      adapter.add(info.key);
              }
              //没有这一句则不显示内容
              adapter.notifyDataSetChanged();
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0,
					int arg1) {
				
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
					int arg1) {
				
			}
        });
    }
}
