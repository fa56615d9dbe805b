/*
 * Lists the passenger's current orders in a tab hosted by a parent activity, with
 * PassengerApp.serviceList as the data. The list view, adapter, empty-state view and page counter
 * are static so the static showFirstPage can update the screen from outside this activity.
 * Pull-down loads page 1 through showFirstPage and sets pageNum to 2. Scrolling to the end loads
 * pageNum, appends it and advances the counter. The footer shows only while the last page returned
 * held ten entries.
 */
package cn.bravono.taxi.jiujiu.two;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.OrientListView;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.two.adapter.BookAdapter;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

//叫车订单列表
public class Two extends FragmentActivity {
	private Two context;
	/**
	 * Static and reassigned in each onCreate, so they refer to the views of the most recently
	 * created instance.
	 */
	public static OrientListView listView;
	public static BookAdapter adapter;

	public static View no_order;
    
	// 某tab第几页
	public static int pageNum = 1;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.two);
		context = this;
		listView = (OrientListView) findViewById(R.id.book_listView);
		no_order = findViewById(R.id.no_order);
		// The adapter starts on the shared list; showFirstPage hands it each replacement list
		// through onRefreshData.
		adapter = new BookAdapter(context, PassengerApp.serviceList, BookAdapter.BOOKLIST_ACTIVE);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(new OrientListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();// 刷新
			}

			@Override
			public void onNextPage() {
				nextPage();
			}
		});
		
	}

	// 下拉刷新
	private void refresh() {
		// Always asks for page 1; the reply goes to showFirstPage, which other callers share.
		PassengerApp.datas.getOrderList(PassengerApp.mobile, 1,
				new LoadCallback<String>() {

					// 2、error 返回不正确的状态码
					@Override
					public void error(Throwable e) {
						if (e instanceof ETException) {
							Toast.show(context, e.getMessage(),
									Toast.LENGTH_LONG);
						}
					}

					// 3、handle 执行内容.
					@Override
					public void handle(String param) {
						showFirstPage(param);
					}

					// 4最后都会执行
					@Override
					public void complete() {
						super.complete();
						listView.onRefreshComplete();
					}
				});
	}

	/**
	 * Page 1 of the current orders: replaces PassengerApp.serviceList and, once this tab exists,
	 * lists it. The pull above and LoopService's 30-second refresh both land here.
	 */
	public static void showFirstPage(String param) {
		try {
			JSONObject json = new JSONObject(param);
			Type listType = new TypeToken<ArrayList<BookBean>>() {
			}.getType();
			// Replaced before the adapter check, so a call arriving before this tab exists still
			// updates the shared data for later display.
			PassengerApp.serviceList = Config.gson.fromJson(
					json.getString("result"), listType);
			if (adapter == null) {
				return;
			}
			adapter.onRefreshData(PassengerApp.serviceList);
			adapter.notifyDataSetChanged();
			if (PassengerApp.serviceList == null
					|| PassengerApp.serviceList.size() == 0) {
				no_order.setVisibility(View.VISIBLE);
			} else {
				no_order.setVisibility(View.GONE);

				// Fewer than 10 entries means page 1 is the only page, so the footer hides; 10
				// keeps it for a possible page 2.
				if (10 > PassengerApp.serviceList
						.size()) {
					listView.setFooterViewVisiable(false);
				} else {
					listView.setFooterViewVisiable(true);
				}

			}
			// Skipped if parsing threw; otherwise the next scroll asks for page 2.
			pageNum = 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 下一页
	private void nextPage() {
		// The loading indicator is shown only when nothing is listed yet.
		if (PassengerApp.serviceList == null
				|| PassengerApp.serviceList.size() == 0) {
			listView.onLoading();
		}

		PassengerApp.datas.getOrderList(PassengerApp.mobile, pageNum,
				new LoadCallback<String>() {

					@Override
					public void error(Throwable e) {
						if (e instanceof ETException) {
							Toast.show(context, e.getMessage(),
									Toast.LENGTH_LONG);
						}
					}

					@Override
					public void handle(String param) {
						try {
							JSONObject json = new JSONObject(param);
							String result = json.getString("result");
							if ("[]".equals(result) || result == null) {
								listView.setFooterViewVisiable(false);
							}
							Type listType = new TypeToken<ArrayList<BookBean>>() {
							}.getType();
							ArrayList<BookBean> datas = Config.gson.fromJson(
									result, listType);

							// Exactly 10 keeps the footer for a further page: with 14 orders, page
							// 2 returns 4 and hides it.
							if (datas.size() == 10) {
								listView.setFooterViewVisiable(true);
							} else {
								listView.setFooterViewVisiable(false);
							}

							PassengerApp.serviceList.addAll(datas);
							adapter.onRefreshData(PassengerApp.serviceList);
							adapter.notifyDataSetChanged();
							if (PassengerApp.serviceList == null
									|| PassengerApp.serviceList.size() == 0) {
								no_order.setVisibility(View.VISIBLE);
							} else {
								no_order.setVisibility(View.GONE);
							}
							// Advanced only after the page was added; if parsing throws it stays,
							// so the same page is requested again.
							pageNum++;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void complete() {
						super.complete();
						listView.onNextPageComplete();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the hosting parent activity, which decides what leaving this tab does.
		getParent().onBackPressed();
	}
}
