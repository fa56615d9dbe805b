/*
 * Collects the details for an airport pickup order, then opens JiejiOrders with them. The user
 * enters them on one of two ViewPager pages: flight number plus date, or airport plus pickup time.
 * The flight page validates its input, asks PassengerApp.datas for that day's flight, and takes
 * the first result's planned end time and end address. The airport page forwards what was entered
 * without a network call. Its airport names are loaded each time that page is highlighted through
 * setBackground. A FlightAdapter opened in onStart and closed in onStop feeds flight-number
 * suggestions to the text watcher.
 */
package cn.bravono.taxi.jiujiu.one;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.Listenter.SelectedAirportListenter;
import cn.bravono.taxi.jiujiu.Listenter.SelectedDataListenter;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.FlightAdapter;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.one.bean.AirportBean;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.one.bean.FlightBean;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Jieji extends ActivityGroup {

	/**
	 * Holds this activity so that anonymous listeners and load callbacks can reach it, since
	 * `this` inside them is the inner object.
	 */
	private Jieji context;
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;

	private TextView tab1;
	private TextView tab2;
	private ViewPager viewPager;
	/**
	 * The root layout view, passed together with the target TextView to the date and airport
	 * picker listeners.
	 */
	private View tmpView;

	private ArrayAdapter<String> adapter;
	/**
	 * Created in onStart and closed in onStop; the flight-number text watcher queries it on every
	 * change.
	 */
	private FlightAdapter flight;

	private AutoCompleteTextView flightNumber;
	private TextView flightTime;

	/**
	 * Starts empty and is replaced with a fresh array each time getAirport's load succeeds.
	 */
	private String airports[] = new String[] {};

	private TextView airportAddress;
	private TextView airportTime;

	private CarTypeBean car;
	private CityBean city;

	/**
	 * useId, useName, cityAdminCode, car and city are copied from the launching intent and
	 * forwarded unchanged to JiejiOrders in both branches.
	 */
	private long useId;

	private String useName;

	private long cityAdminCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.jieji);

		context = this;

		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		tab1 = (TextView) findViewById(R.id.airliner_tab1);
		tab2 = (TextView) findViewById(R.id.airliner_tab2);

		viewPager = (ViewPager) findViewById(R.id.airliner_viewpager);

		tmpView = findViewById(R.id.jieji);

		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// A missing numeric extra becomes 0; a missing serializable or string extra becomes null.
		Intent intent = getIntent();
		useId = intent.getLongExtra("useId", 0);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		car = (CarTypeBean) intent.getSerializableExtra("car");
		useName = intent.getStringExtra("useName");
		city = (CityBean) intent.getSerializableExtra("city");

		titleName.setText(R.string.flight_info);
		titleBtn.setVisibility(View.VISIBLE);
		titleBtn.setText(R.string.next);

		tab1.setText(R.string.tab_by_flight);
		tab2.setText(R.string.tab_by_airport);

		// Each listener gets the tab to highlight, the other tab, and the pager index it selects.
		tab1.setOnClickListener(new tabOnclickListener(tab1, tab2, 0));
		tab2.setOnClickListener(new tabOnclickListener(tab2, tab1, 1));

		LayoutInflater inflater = LayoutInflater.from(context);

		final View flightView = inflater.inflate(R.layout.jieji_tab_by_flight, null);
		final View airportView = inflater.inflate(R.layout.jieji_tab_by_airport, null);

		// The order in this list fixes the page indices: 0 is the flight page and 1 the airport
		// page. The next-button switch and the page-change listener both rely on this order.
		final ArrayList<View> listViews = new ArrayList<View>();
		listViews.add(flightView);
		listViews.add(airportView);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return listViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(listViews.get(position));
				// The field lookups go through the container, so they only succeed after the page
				// has been added just above. The fields are bound when the pager first
				// instantiates each page, not in onCreate.
				switch (position) {
				case 0:
					flightNumber = (AutoCompleteTextView) container.findViewById(R.id.flight_number);
					flightTime = (TextView) container.findViewById(R.id.flight_time);
					flightTime.setOnClickListener(new SelectedDataListenter(context, tmpView, flightTime));
					flightNumber.addTextChangedListener(new TextWatcher() {

						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Each keystroke searches with the full current text; a null result
							// leaves the previous suggestion adapter in place.
							ArrayList<String> list = flight.findFlightListByNum(flightNumber.getText().toString());
							if (list != null) {
								adapter = new ArrayAdapter<String>(context, R.layout.option_item, R.id.item_text, list);
								flightNumber.setAdapter(adapter);
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void afterTextChanged(Editable s) {
						}

					});
					break;
				case 1:

					airportAddress = (TextView) container.findViewById(R.id.airport_address);
					airportTime = (TextView) container.findViewById(R.id.airport_time);
					airportTime.setOnClickListener(new SelectedDataListenter(context, tmpView, airportTime));
					break;
				}
				return listViews.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// Removes the page view only when more than one page exists, which always holds
				// for the two fixed pages here.
				if (getCount() > 1) {
					((ViewPager) container).removeView(listViews.get(position));
				}
			}
		});

		titleBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// All four inputs are read whichever page is shown, but only the current page's
				// two are validated and used.
				final String flightNum = flightNumber.getText().toString().trim();
				String flightDate = flightTime.getText().toString().trim();
				String airportAdd = airportAddress.getText().toString().trim();
				String airportDate = airportTime.getText().toString().trim();
				int index = viewPager.getCurrentItem();
				switch (index) {
				case 0:
					if (flightNum == null || "".equals(flightNum)) {
						Toast.show(context, getString(R.string.null_flight_number_hint), Toast.LENGTH_LONG);
					} else if (flightDate == null || "".equals(flightDate)) {
						Toast.show(context, getString(R.string.null_departure_time_hint), Toast.LENGTH_LONG);
					} else {
						final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.load_datas));
						Calendar c = Calendar.getInstance();
						// The text is cut before the first 日 and 日 is re-appended, so it matches
						// the date pattern. If parsing fails, c keeps the current time from
						// Calendar.getInstance(), and the query uses that instead.
						try {
							// keep only the date part, up to and including the day marker
							c.setTime(new SimpleDateFormat("yyyy年MM月dd日").parse(flightDate.split("日")[0] + "日"));
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						// The callback receives a JSON array that is parsed into FlightBean
						// objects.
						PassengerApp.datas.getTodayFlight(flightNum, c.getTimeInMillis(), new LoadCallback<String>() {

							public void handle(String param) {
								Type type = new TypeToken<ArrayList<FlightBean>>() {
								}.getType();
								ArrayList<FlightBean> flights = Config.gson.fromJson(param, type);

								Intent intent = new Intent();
								// With no matching flight, a notice is shown but JiejiOrders still
								// opens, with empty carTime and startAddress.
								if (flights.size() == 0) {
									Toast.show(context, getString(R.string.null_flight_info), Toast.LENGTH_LONG);
									intent.putExtra("carTime", "");
									intent.putExtra("startAddress", "");
								} else {
									// The first flight's plan end time, in yyyy-MM-dd HH:mm form,
									// is reformatted into the yyyy年MM月dd日HH时mm分 pattern. If
									// parsing fails, c stays at the current time.
									Calendar c = Calendar.getInstance();
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
									try {
										c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(flights.get(0).getPlanEndTime()));
									} catch (ParseException e) {
										e.printStackTrace();
									}
									intent.putExtra("carTime", sdf.format(c.getTime()));
									intent.putExtra("startAddress", flights.get(0).getEndAdd());
								}

								// These extras are set in both the empty and the found case.
								intent.putExtra("flightNum", flightNum);
								intent.setClass(context, JiejiOrders.class);
								intent.putExtra("car", car);
								intent.putExtra("city", city);
								intent.putExtra("useId", useId);
								intent.putExtra("useName", useName);
								intent.putExtra("cityAdminCode", cityAdminCode);
								startActivity(intent);
							}

							@Override
							public void complete() {
								super.complete();
								dialog.dismiss();
							}

							@Override
							public void error(Throwable e) {
								// An ETException's own message is shown to the user; any other
								// failure shows the generic connection prompt.
								if (e instanceof ETException) {
									Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
								} else {
									Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
								}
							}
						});
					}
					break;
				case 1:
					if (airportAdd == null || "".equals(airportAdd)) {
						Toast.show(context, getString(R.string.null_arrive_airport_hint), Toast.LENGTH_LONG);
					} else if (airportDate == null || "".equals(airportDate)) {
						Toast.show(context, getString(R.string.null_car_time_hint), Toast.LENGTH_LONG);
					} else {
						// The entered airport and time are passed through as startAddress and
						// carTime without any server lookup.
						Intent intent = new Intent();
						intent.putExtra("carTime", airportDate);
						intent.putExtra("startAddress", airportAdd);
						intent.setClass(context, JiejiOrders.class);
						intent.putExtra("car", car);
						intent.putExtra("city", city);
						intent.putExtra("useId", useId);
						intent.putExtra("useName", useName);
						intent.putExtra("cityAdminCode", cityAdminCode);
						startActivity(intent);
					}
					break;
				}
			}
		});

		// Keeps the tab highlight in step with swipes; reaching page 1 also reloads airports
		// through setBackground.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					setBackground(tab1, tab2, 0);
					break;
				case 1:
					setBackground(tab2, tab1, 1);
					break;
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// Adds this activity to the shared PassengerApp.openList.
		PassengerApp.openList.add(context);
	}

	/**
	 * Used by both tabs; text1 is the tab highlighted on click and index is the page it shows.
	 */
	class tabOnclickListener implements OnClickListener {
		private TextView text1;
		private TextView text2;
		private int index;

		public tabOnclickListener(TextView text1, TextView text2, int index) {
			this.text1 = text1;
			this.text2 = text2;
			this.index = index;
		}

		public void onClick(View v) {
			viewPager.setCurrentItem(index);
			setBackground(text1, text2, index);
		}
	}

	/**
	 * Loads the airports for the intent's city. On success it rebuilds the airports array and
	 * installs a new SelectedAirportListenter on airportAddress. Until a load succeeds,
	 * airportAddress has no click listener.
	 */
	private void getAirport() {
		final ProgressDialog dialog = ProgressDialog.show(context, "", getString(R.string.load_datas));
		PassengerApp.datas.getAirport(city.getId(), city.getAdminCode(), new LoadCallback<String>() {

			public void handle(String param) {
				Type type = new TypeToken<ArrayList<AirportBean>>() {
				}.getType();
				ArrayList<AirportBean> airport = Config.gson.fromJson(param, type);
				// The array is sized to the response count, so an empty response leaves an empty
				// name array.
				airports = new String[airport.size()];
				for (int i = 0; i < airport.size(); i++) {
					airports[i] = airport.get(i).getName();
				}
				airportAddress.setOnClickListener(new SelectedAirportListenter(context, tmpView, airportAddress, airports));
			}

			@Override
			public void complete() {
				super.complete();
				dialog.dismiss();
			}

			@Override
			public void error(Throwable e) {
				if (e instanceof ETException) {
					Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
				} else {
					Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
				}
			}
		});

	}

	/**
	 * Highlights t1 and resets t2. For index 1 it also starts a new airport load each time,
	 * whether the tab was tapped or swiped to.
	 */
	private void setBackground(TextView t1, TextView t2, int index) {
		t1.setBackgroundResource(R.drawable.title_button_group_middle_selected);
		t2.setBackgroundResource(R.drawable.title_button_group_middle_normal);
		if (1 == index) {
			getAirport();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new FlightAdapter is made on each start, paired with the close in onStop.
		flight = new FlightAdapter(context);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (flight != null) {
			flight.close();
		}
	}
}
