/*
 * Shows the passenger's past bookings, ten to a page, in an OrientListView backed by the shared
 * PassengerApp.historyList. nextPage appends the page in pageNum and advances it. refresh is fired
 * by pull-down or by the ACTION_REFRESH_HISTORY broadcast after a review; it replaces the list
 * with page 1 and sets pageNum to 2. The list is cleared in onCreate and a page is fetched in
 * every onStart. The load-more footer shows only while the last page came back full.
 */
package cn.bravono.taxi.jiujiu.two;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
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

//预约历史记录
public class HistoryBookListActivity extends BaseActivity {
	/**
	 * History list for bookings; pages hold 10 entries and pageNum is the next page to fetch.
	 */
	private HistoryBookListActivity context;
	private ImageButton titleBack;
	private TextView titleName;
	private OrientListView listView;
	private BookAdapter adapter;
	// 某tab第几页
	private int pageNum = 1;
	private View no_order;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Registered so a review submitted on the evaluate screen reloads this list; the matching
		// unregister is in onDestroy.
		registerReceiver(refreshReceiver, new IntentFilter(
				BookServiceEvaluateActivity.ACTION_REFRESH_HISTORY));
		setContentView(R.layout.historybooks);
		context = this;
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		listView = (OrientListView) findViewById(R.id.history_listView);
		no_order = findViewById(R.id.no_order);

		titleName.setText(R.string.history_title_name);
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter starts on the shared list; the new list objects that refresh creates are
		// handed to it through onRefreshData.
		adapter = new BookAdapter(context, PassengerApp.historyList, BookAdapter.BOOKLIST_HISTORY);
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

		// Clearing here means entries kept from an earlier visit are not shown, and nextPage's
		// empty check treats the first load as a fresh one.
		PassengerApp.historyList.clear();

	}

	// 每次显示时加载下一页
	@Override
	protected void onStart() {
		super.onStart();
		nextPage();

	}

	// 下拉刷新
	private void refresh() {
		// Always asks for page 1, whatever pageNum holds.
		PassengerApp.datas.getHistoryOrder(PassengerApp.mobile, 1,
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
						try {
							JSONObject json = new JSONObject(param);
							Type listType = new TypeToken<ArrayList<BookBean>>() {
							}.getType();
							// Replaces rather than appends, so the shared field now refers to the
							// freshly parsed list.
							PassengerApp.historyList = Config.gson.fromJson(
									json.getString("result"), listType);
							adapter.onRefreshData(PassengerApp.historyList);
							adapter.notifyDataSetChanged();
							if (PassengerApp.historyList == null
									|| PassengerApp.historyList.size() == 0) {
								no_order.setVisibility(View.VISIBLE);
							} else {
								no_order.setVisibility(View.GONE);

								// Fewer than 10 means page 1 is the only page, so the footer
								// hides; 10 keeps it, since another page may follow.
								if (10 > PassengerApp.historyList
										.size()) {
									listView.setFooterViewVisiable(false);
								} else {
									listView.setFooterViewVisiable(true);
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Set even when parsing threw, so the next scroll asks for page 2.
						pageNum = 2;
					}

					// 4最后都会执行
					@Override
					public void complete() {
						super.complete();
						listView.onRefreshComplete();
					}
				});
	}

	// 下一页
	private void nextPage() {
		// The loading indicator is shown only for the first fill, when nothing is listed yet.
		if (PassengerApp.historyList == null
				|| PassengerApp.historyList.size() == 0) {
			listView.onLoading();
		}

		// Captured so the callback can compare the page it asked for with pageNum when the reply
		// arrives.
		final int page = pageNum;
		PassengerApp.datas.getHistoryOrder(PassengerApp.mobile, page,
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
						// A refresh or another page answered since this one was asked for:
						// the list no longer ends before this page, so it is not added.
						if (page != pageNum) {
							return;
						}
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

							// A full page of 10 means more may follow: with 23 orders, pages 1 and
							// 2 return 10 and keep the footer, page 3 returns 3 and hides it.
							if (datas.size() == 10) {
								listView.setFooterViewVisiable(true);
							} else {
								listView.setFooterViewVisiable(false);
							}

							PassengerApp.historyList.addAll(datas);
							adapter.onRefreshData(PassengerApp.historyList);
							adapter.notifyDataSetChanged();
							if (PassengerApp.historyList == null
									|| PassengerApp.historyList.size() == 0) {
								no_order.setVisibility(View.VISIBLE);
							} else {
								no_order.setVisibility(View.GONE);
							}
							// Advanced only after a page was parsed and added; if parsing throws
							// it stays put, so the next call asks for the same page again.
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

	/**
	 * Runs refresh on each ACTION_REFRESH_HISTORY broadcast received between the register in
	 * onCreate and the unregister in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
