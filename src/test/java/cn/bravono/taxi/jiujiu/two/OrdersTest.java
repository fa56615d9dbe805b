/*
 * Robolectric tests that drive the passenger app's current-orders tab, history list, order detail,
 * cancel, evaluation and track-picture screens against the Backend server. Each test signs in a
 * fresh phone number, then creates orders straight through PassengerApp.datas rather than through
 * the booking screens. It moves those orders with Backend.setOrderState and checks what the list
 * rows and detail views show. Loading is asynchronous, so the helpers poll through waitFor. They
 * read order rows by index past the list's header views, counting rows without the header and
 * footer views.
 */
package cn.bravono.taxi.jiujiu.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.bravono.taxi.jiujiu.AppCase;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.one.bean.CityBean;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

public class OrdersTest extends AppCase {

	@Test
	public void ordersTabPagesByTenAndPullReloads() throws Exception {
		String phone = newPhone();
		TabGroup tabs = signedIn(phone);
		List<String> made = new ArrayList<String>();
		// Each new order is inserted at index 0, so made ends newest-first. That matches the
		// Backend's list order, which is createTime descending with orderId breaking ties between
		// orders made in the same millisecond.
		for (int i = 0; i < 11; i++) {
			made.add(0, String.valueOf(order(phone, "地址" + i)));
		}
		ListView list = ordersTab(tabs);
		// With 11 orders the first page holds the 10 newest; made.get(10), the first order
		// created, is left for page 2.
		assertEquals(made.subList(0, 10), numbers(list));
		View more = list.findViewById(R.id.foot_contentLayout);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The footer click asks for page 2, which holds just one order; the test then expects the
		// footer to be hidden.
		more.performClick();
		waitForRows(list, 11);
		assertEquals(made, numbers(list));
		assertEquals(View.GONE, more.getVisibility());

		// State 6 is outside the Backend's current set (0, 1, 2, 3, 9, 10, 11), so after the pull
		// reloads page 1 only 10 orders remain and all of them fit on it.
		Backend.setOrderState(Long.parseLong(made.get(3)), 6);
		pull(list);
		waitForRows(list, 10);
		assertFalse(numbers(list).contains(made.get(3)));

		// A first page whose result is null lists nothing and says there is no order.
		Two.showFirstPage("{\"result\":null}");
		assertEquals(0, rows(list));
		assertEquals(View.VISIBLE, tabs.getLocalActivityManager().getActivity("two").findViewById(R.id.no_order).getVisibility());
	}

	@Test
	public void historyButtonListsTheRest() throws Exception {
		String phone = newPhone();
		TabGroup tabs = signedIn(phone);
		order(phone, "当前");
		long cancelled = order(phone, "取消");
		long expired = order(phone, "失效");
		// States 6 and 8 are both outside the current set, so the orders tab lists only the first
		// order and the history gets the other two.
		Backend.setOrderState(cancelled, 6);
		Backend.setOrderState(expired, 8);
		assertEquals(1, rows(ordersTab(tabs)));
		click(tabs, R.id.title_back_btn);
		// Only create() runs here, with the intent the title button started, so the test can send
		// a broadcast before start() asks for the first page.
		ActivityController<HistoryBookListActivity> c = Robolectric.buildActivity(HistoryBookListActivity.class,
				nextStarted(tabs)).create();
		ListView list = (ListView) c.get().findViewById(R.id.history_listView);
		// before its first page arrives it lists nothing, not the current orders
		assertEquals(0, numbers(list).size());
		// A refresh (the evaluation screen's broadcast) is answered before the page the start asks
		// for: each order is still listed once.
		c.get().sendBroadcast(new Intent(BookServiceEvaluateActivity.ACTION_REFRESH_HISTORY));
		ShadowLooper.idleMainLooper();
		// The loop waits, for at most 15 seconds, until the refresh reply has posted work to the
		// main looper; that work then runs during start/resume below.
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		c.start().resume().visible();
		loaded(list);
		// Expired was made after cancelled, so it comes first in the newest-first history.
		assertEquals(Arrays.asList(String.valueOf(expired), String.valueOf(cancelled)), numbers(list));
		assertEquals("已失效", text(row(list, 0), R.id.book_state_tv));
		assertEquals("服务已取消", text(row(list, 1), R.id.book_state_tv));
	}

	@Test
	public void detailShowsTheOrder() throws Exception {
		String phone = newPhone();
		TabGroup tabs = signedIn(phone);
		long num = order(phone, "首都机场T3");
		row(ordersTab(tabs), 0).performClick();
		BookDetailActivity detail = follow(tabs, BookDetailActivity.class);
		assertEquals(String.valueOf(num), shown(detail, R.id.book_d_num_value));
		assertEquals("接机", shown(detail, R.id.book_d_type_value));
		assertEquals("待付款", shown(detail, R.id.book_d_state_value));
		assertEquals("经济型", shown(detail, R.id.book_d_car_value));
		assertEquals("首都机场T3", shown(detail, R.id.book_d_startaddr_value));
		assertEquals("国贸", shown(detail, R.id.book_d_endaddr_value));
		assertEquals("乘客", shown(detail, R.id.book_d_passenger_name));
		assertEquals("120", shown(detail, R.id.book_d_cartype_money_value));
		assertEquals("暂无优惠券", shown(detail, R.id.book_d_coupon_value));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.title_btn).getVisibility());
		// No driver is shown because the order is still in state 0; the Backend assigns a driver
		// only when an order moves to 2, 3, 4, 9 or 10.
		assertEquals(View.GONE, detail.findViewById(R.id.book_d_driver_layout).getVisibility());
	}

	@Test
	public void cancelMovesTheOrderToHistory() throws Exception {
		String phone = newPhone();
		TabGroup tabs = signedIn(phone);
		long num = order(phone, "国贸");
		row(ordersTab(tabs), 0).performClick();
		BookDetailActivity detail = follow(tabs, BookDetailActivity.class);
		click(detail, R.id.book_d_cancel_btn);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm).performClick();
		waitForToast("订单已取消");
		HistoryBookListActivity history = follow(detail, HistoryBookListActivity.class);
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		loaded(list);
		assertEquals(1, rows(list));
		assertEquals(String.valueOf(num), text(row(list, 0), R.id.book_number_tv));
		assertEquals("服务已取消", text(row(list, 0), R.id.book_state_tv));
		// The cancelled order, now state 5, is no longer on the phone's current list.
		assertEquals(0, orders(phone, false).length());
	}

	@Test
	public void evaluateAFinishedOrder() throws Exception {
		String phone = newPhone();
		HistoryBookListActivity history = finished(phone);
		BookDetailActivity detail = follow(history, BookDetailActivity.class);
		assertEquals("未评价", shown(detail, R.id.book_d_s_e_value));
		click(detail, R.id.book_d_s_e_btn);
		BookServiceEvaluateActivity evaluate = follow(detail, BookServiceEvaluateActivity.class);
		type(evaluate, R.id.book_s_e_note_et, "很好");
		click(evaluate, R.id.book_s_e_sub_btn);
		// "很好" is shorter than the five characters the toast asks for, so the first submit is
		// refused.
		assertEquals("评价内容不能少于5个字", lastToast());
		// The third rating button is the one the detail later shows as "非常满意".
		click(evaluate, R.id.book_s_e_rbtn3);
		type(evaluate, R.id.book_s_e_note_et, "司机准时，车很干净");
		click(evaluate, R.id.book_s_e_sub_btn);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm).performClick();
		waitForToast("评价成功，感谢您的评价");
		assertTrue(evaluate.isFinishing());
		final ListView list = (ListView) history.findViewById(R.id.history_listView);
		waitFor(new Callable<Boolean>() { // the history reloads its first page
			public Boolean call() {
				// Position 1 skips the list's single header view, so this is the only order's
				// bean; its satisfaction is filled in once the reloaded page arrives.
				return ((BookBean) list.getItemAtPosition(1)).getSatisfaction() != null;
			}
		});
		row(list, 0).performClick();
		detail = follow(history, BookDetailActivity.class);
		assertEquals("非常满意", shown(detail, R.id.book_d_s_e_value));
		assertEquals(View.GONE, detail.findViewById(R.id.book_d_s_e_btn).getVisibility());
	}

	@Test
	public void trackPictureOpensForAFinishedOrder() throws Exception {
		HistoryBookListActivity history = finished(newPhone());
		BookDetailActivity detail = follow(history, BookDetailActivity.class);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.track_pic_layout).getVisibility());
		click(detail, R.id.track_pic_layout);
		TrackPictureActivity track = follow(detail, TrackPictureActivity.class);
		final ImageView photo = (ImageView) track.findViewById(R.id.iv_photo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() != null;
			}
		});
	}

	/** A finished order (the driver ends it) found in history; its row has been tapped. */
	private static HistoryBookListActivity finished(String phone) throws Exception {
		TabGroup tabs = signedIn(phone);
		long num = order(phone, "国贸");
		// State 4 ends the service, which moves the order out of the current list and into
		// history.
		Backend.setOrderState(num, 4);
		assertEquals(0, rows(ordersTab(tabs)));
		click(tabs, R.id.title_back_btn);
		HistoryBookListActivity history = follow(tabs, HistoryBookListActivity.class);
		ListView list = (ListView) history.findViewById(R.id.history_listView);
		loaded(list);
		assertEquals(1, rows(list));
		assertEquals("服务结束", text(row(list, 0), R.id.book_state_tv));
		row(list, 0).performClick();
		return history;
	}

	/** Opens tab 2 (current orders) once its first page is listed. */
	public static ListView ordersTab(TabGroup tabs) throws Exception {
		click(tabs, R.id.tab2);
		ListView list = (ListView) tabs.getLocalActivityManager().getActivity("two").findViewById(R.id.book_listView);
		loaded(list);
		return list;
	}

	/** Waits until the list's footer no longer says it is loading a page. */
	static void loaded(final ListView list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The footer shows "正在加载..." while a page request is pending; any other text means
				// the reply has been handled.
				return !"正在加载...".equals(text(list, R.id.foot_tipsTextView));
			}
		});
	}

	private static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The order rows of a list (without the pull-to-refresh header and the next-page footer). */
	static int rows(ListView list) {
		// The adapter's count includes the header and footer views, so both are subtracted to
		// leave only order rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	public static View row(ListView list, int i) {
		// The null convertView makes the adapter build a fresh row each call, so this works for
		// rows that are not on screen.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			numbers.add(text(row(list, i), R.id.book_number_tv));
		}
		return numbers;
	}

	static void waitForRows(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		});
	}

	/** Drags the list down from its top and lets go, as a user pulls to refresh. */
	private static void pull(ListView list) {
		// Every event shares downTime and eventTime t. After a down at y=10 there are 24 moves in
		// 40-pixel steps from 40 to 960, then an up at 1000.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 1000; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
	}

	/** An unpaid pick-up order made as JiejiOrders makes it; returns its order number. */
	public static long order(String mobile, String from) throws Exception {
		// The order uses the first loaded city and no coupon. The call blocks on done.await()
		// until the reply arrives.
		CityBean city = PassengerApp.citys.get(0);
		Done done = new Done();
		PassengerApp.datas.submitOrder(0, 1, "接机", 1, "经济型", "CA1234", "120",
				System.currentTimeMillis() + 86400000L, from, "国贸", 0, "", mobile, mobile, "乘客", city.getId(),
				city.getAdminCode(), null, null, null, null, done);
		done.await();
		// Row 0 of page 1 is the newest current order, which is the one just submitted as long as
		// no other order for this phone is made at the same moment.
		return orders(mobile, false).getJSONObject(0).getLong("orderNum");
	}

	/** Page 1 of the current orders or the history, as the next ORDERS call returns them. */
	public static JSONArray orders(String mobile, boolean history) throws Exception {
		Done callback = new Done();
		if (history) {
			PassengerApp.datas.getHistoryOrder(mobile, 1, callback);
		} else {
			PassengerApp.datas.getOrderList(mobile, 1, callback);
		}
		// Whichever list was asked for, the order objects are read from the result array in the
		// string the callback returns.
		return new JSONObject(callback.await()).getJSONArray("result");
	}
}
