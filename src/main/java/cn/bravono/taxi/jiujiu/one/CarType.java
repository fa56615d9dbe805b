/*
 * Screen for picking a city and then either a car type or, for the root peripheral-tour menu, an
 * attraction first. It reads the launch extras, falls back to finding the city in
 * PassengerApp.citys by admin code, and loads attractions or paged car models through
 * PassengerApp.datas. Choosing an attraction reopens CarType with isRootMenu false. Choosing a car
 * opens the booking screen for the use and forwards car, city, useId, useName and cityAdminCode.
 * At root level a popup city list lets the user switch city and reload.
 */
package cn.bravono.taxi.jiujiu.one;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.one.adapter.CarAdapter;
import cn.bravono.taxi.jiujiu.one.bean.AttractionsBean;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 选择城市与车型; 周边游(useId 5)先选择景点
 */
public class CarType extends BaseActivity {

	private CarType context;
	private ImageButton titleBack;
	private TextView titleName;
	private Button titleBtn;
	private TextView cityName;
	private TextView carTypeText;
	private ListView listView;
	private PopupWindow window; // 城市列表

	private CarAdapter adapter;
	private ArrayList<CarTypeBean> cars = new ArrayList<CarTypeBean>();
	private ArrayList<AttractionsBean> attractionsList = new ArrayList<AttractionsBean>();

	/**
	 * At root level, 1 leads to Jieji, 2 to Songji and 5 to the attraction list; any other value
	 * leads to Rizu.
	 */
	private long useId;
	/**
	 * False for the CarType opened after choosing an attraction; that screen lists cars, leads to
	 * Zhoubian and cannot change city.
	 */
	private boolean isRootMenu;
	/**
	 * Kept in step with city whenever a new city is picked, and passed on to the next screen.
	 */
	private long cityAdminCode;
	private String useName;
	private CityBean city;
	private AttractionsBean attractions;

	private int pageNo = 1; // 下一次加载的页码
	/**
	 * True when the last page came back full, which lets the scroll listener ask for more.
	 */
	private boolean hasNextPage = false;
	/**
	 * Set while a car request is in flight, so onScroll, which fires many times, asks only once.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 未登录时BaseActivity已回到欢迎页
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.car_type);
		context = this;

		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		titleBtn = (Button) findViewById(R.id.title_btn);
		cityName = (TextView) findViewById(R.id.car_city_name);
		carTypeText = (TextView) findViewById(R.id.car_type);
		listView = (ListView) findViewById(R.id.car_listView);

		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBtn.setVisibility(View.GONE);

		// 接收页面传递过来的值
		Intent intent = getIntent();
		useId = intent.getLongExtra("useId", 0);
		// Defaults to true, so a launch without this extra is treated as the root menu.
		isRootMenu = intent.getBooleanExtra("isRootMenu", true);
		cityAdminCode = intent.getLongExtra("cityAdminCode", 0);
		useName = intent.getStringExtra("useName");
		attractions = (AttractionsBean) intent.getSerializableExtra("attractions");
		city = (CityBean) intent.getSerializableExtra("city");
		// If no CityBean matches the admin code, city stays null and loadDatas only shows a hint.
		if (city == null) {
			for (CityBean bean : PassengerApp.citys) {
				if (bean.getAdminCode() == cityAdminCode) {
					city = bean;
					break;
				}
			}
		}

		if (isAttractionsMenu()) {
			titleName.setText(R.string.select_attractions);
			// Attraction mode gets a plain ArrayAdapter later in getAttractions, so adapter stays
			// null and no paging listener is added.
			carTypeText.setVisibility(View.GONE);
		} else {
			titleName.setText(R.string.select_models);
			adapter = new CarAdapter(context, cars);
			listView.setAdapter(adapter);
			// 滚动到最后一项时加载下一页
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Example: with 10 rows loaded and 6 visible from row 4, 4 + 6 = 10 reaches
					// the total, so page 2 is requested. totalItemCount > 0 keeps an empty list
					// from firing.
					if (hasNextPage && !loading && totalItemCount > 0
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						getCarModel(pageNo);
					}
				}
			});
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes the list behind the current adapter: attractionsList in
				// attraction mode, cars otherwise.
				if (isAttractionsMenu()) {
					// 选择景点后再选择车型
					intent.setClass(context, CarType.class);
					intent.putExtra("isRootMenu", false);
					intent.putExtra("attractions", attractionsList.get(position));
				} else {
					// A non-root CarType always leads to Zhoubian and forwards the attraction it
					// was opened with.
					if (!isRootMenu) {
						intent.setClass(context, Zhoubian.class);
						intent.putExtra("attractions", attractions);
					} else if (useId == 1) {
						intent.setClass(context, Jieji.class);
					} else if (useId == 2) {
						intent.setClass(context, Songji.class);
					} else {
						intent.setClass(context, Rizu.class);
					}
					intent.putExtra("car", cars.get(position));
				}
				// These extras go to every target, so the next screen has the city and use
				// context.
				intent.putExtra("city", city);
				intent.putExtra("useId", useId);
				intent.putExtra("useName", useName);
				intent.putExtra("cityAdminCode", cityAdminCode);
				context.startActivity(intent);
			}
		});

		// 选择景点后不再更换城市
		if (isRootMenu) {
			findViewById(R.id.car_city_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCitys(v);
				}
			});
		}

		// Loads immediately; with no city this only shows a hint and leaves the list empty.
		loadDatas();

		// Registered so that Four's finishAll can close it.
		PassengerApp.openList.add(context);
	}

	/**
	 * Attractions are listed only at root level for useId 5; the nested CarType for that use lists
	 * cars.
	 */
	private boolean isAttractionsMenu() {
		return isRootMenu && useId == 5;
	}

	/**
	 * 加载所选城市的景点或车型
	 */
	private void loadDatas() {
		if (city == null) {
			Toast.show(context, getString(R.string.null_city_hint), Toast.LENGTH_LONG);
			return;
		}
		cityName.setText(city.getName());
		if (isAttractionsMenu()) {
			getAttractions();
		} else {
			// Each city change reloads from page 1, which clears the old cars.
			getCarModel(1);
		}
	}

	// 获取周边游景点
	private void getAttractions() {
		PassengerApp.datas.getPeripheryMenu(useId, city.getId(), city.getAdminCode(), new LoadCallback<String>() {

			@Override
			public void onStart() {
				showMyDialog(getString(R.string.load_datas));
			}

			@Override
			public void handle(String param) {
				Type type = new TypeToken<ArrayList<AttractionsBean>>() {
				}.getType();
				// Replaces the whole list, so item clicks index the new results.
				attractionsList = Config.gson.fromJson(param, type);
				String[] names = new String[attractionsList.size()];
				for (int i = 0; i < attractionsList.size(); i++) {
					names[i] = attractionsList.get(i).getName();
				}
				// A fresh ArrayAdapter on each load shows only the names; the beans stay in
				// attractionsList for the click handler.
				listView.setAdapter(new ArrayAdapter<String>(context, R.layout.city_item, R.id.city_item_text, names));
				if (attractionsList.size() == 0) {
					Toast.show(context, getString(R.string.city_no_operations_hint), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void error(Throwable e) {
				// Only ETException messages are shown to the user; other errors are not displayed.
				if (e instanceof ETException) {
					Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void complete() {
				// complete runs last per Callback's contract, so the loading dialog closes after
				// both success and error.
				super.complete();
				dismissMyDialog();
			}
		});
	}

	// 获取车型, 每页10条
	private void getCarModel(final int page) {
		// Set before the request so onScroll cannot start a second one; it is cleared in complete.
		loading = true;
		PassengerApp.datas.getCarModel(useId, page, city.getId(), new LoadCallback<String>() {

			@Override
			public void onStart() {
				showMyDialog(getString(R.string.load_datas));
			}

			@Override
			public void handle(String param) {
				try {
					JSONObject json = new JSONObject(param);
					Type listType = new TypeToken<ArrayList<CarTypeBean>>() {
					}.getType();
					// getString also accepts an array value by returning its JSON text, so result
					// may be a string or an array.
					ArrayList<CarTypeBean> datas = Config.gson.fromJson(json.getString("result"), listType);
					// Page 1 replaces the list, as on first load or a new city; later pages
					// append.
					if (page == 1) {
						cars.clear();
					}
					cars.addAll(datas);
					adapter.onRefreshData(cars);
					adapter.notifyDataSetChanged();
					// Example: pages of 10, 10 and 3 items stop paging after page 3. A last page
					// of exactly 10 costs one further request that returns an empty page.
					hasNextPage = datas.size() == 10;
					// pageNo advances only on success, so after an error the next scroll retries
					// the same page.
					pageNo = page + 1;
					if (cars.size() == 0) {
						Toast.show(context, getString(R.string.city_no_operations_hint), Toast.LENGTH_LONG);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(Throwable e) {
				if (e instanceof ETException) {
					Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void complete() {
				super.complete();
				// Cleared on every outcome, so paging can resume after an error.
				loading = false;
				dismissMyDialog();
			}
		});
	}

	/**
	 * 弹出可搜索的城市列表
	 */
	private void showCitys(View parentView) {
		View view = LayoutInflater.from(context).inflate(R.layout.city, null);
		EditText search = (EditText) view.findViewById(R.id.city_search);
		ListView cityList = (ListView) view.findViewById(R.id.city_listView);

		// Copies of the city list and names back the popup. The TextWatcher refills both in place,
		// so adapter positions keep matching shown.
		final ArrayList<CityBean> shown = new ArrayList<CityBean>(PassengerApp.citys);
		final ArrayList<String> names = new ArrayList<String>();
		for (CityBean bean : shown) {
			names.add(bean.getName());
		}
		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(context, R.layout.city_item, R.id.city_item_text, names);
		cityList.setAdapter(cityAdapter);

		// 按输入的文字筛选城市
		search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Case-sensitive substring match on the trimmed text, rebuilt from the full
				// PassengerApp.citys on each change.
				String key = s.toString().trim();
				shown.clear();
				names.clear();
				for (CityBean bean : PassengerApp.citys) {
					if (bean.getName().contains(key)) {
						shown.add(bean);
						names.add(bean.getName());
					}
				}
				// names is the adapter's backing list, so notifying after editing it refreshes the
				// rows.
				cityAdapter.notifyDataSetChanged();
			}
		});

		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// shown, not PassengerApp.citys, maps the tapped position to a city after
				// filtering.
				city = shown.get(position);
				cityAdminCode = city.getAdminCode();
				// After dismissing, the popup reference is cleared and loadDatas reloads for the
				// new city.
				window.dismiss();
				window = null;
				loadDatas();
			}
		});

		// Passing focusable true lets the search box take keyboard input.
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		window.setAnimationStyle(R.style.popuStyle);
		// Setting a background drawable lets the popup close on an outside touch or the back key.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}
}
