/*
 * Robolectric tests of booking a car through tab 1 for a new user, with one test per service row
 * and a few refusal and failure paths. form() drives the shared path from the service list through
 * CarType to the service's form; for sight trips it goes through CarType twice, because the first
 * one lists sights. pickTime() turns the date wheels and returns the chosen time, which tests
 * compare with the useTime of the stored order. After submitting, assertPayMent checks the unpaid
 * route to PayMent, and newestOrder reads the order back through OrdersTest.orders to check the
 * fields the app sent.
 */
package cn.bravono.taxi.jiujiu.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import cn.bravono.taxi.jiujiu.AppCase;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.payment.PayMent;
import cn.bravono.taxi.jiujiu.wheel.WheelView;
import cn.bravono.taxi.jiujiu.two.OrdersTest;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Booking through tab 1 as a new user: service row → CarType → car → form → order screen → order. */
public class BookingTest extends AppCase {
	// rows of tab 1 (PassengerApp.oneMenuList)
	private static final int JIEJI = 0, SONGJI = 1, RIZU = 2, BANRIZU = 3, ZHOUBIAN = 4;

	@Test
	public void pickUpByFlightNumberTakesTheFlightsArrival() throws Exception {
		Jieji jieji = form(JIEJI, Jieji.class);
		type(jieji, R.id.flight_number, "CA1234");
		// The varargs give the month, day, hour and minute rows; the year wheel always takes row
		// 1, the year after the current one.
		long day = pickTime(jieji, R.id.flight_time, 4, 9, 8, 30);
		click(jieji, R.id.title_btn);
		JiejiOrders orders = follow(jieji, JiejiOrders.class);
		// The start address is never typed: it comes from the flight number, and the same value
		// must arrive as the order's useAddr.
		assertEquals("北京首都国际机场T3", text(root(orders), R.id.order_start_add));
		type(orders, R.id.order_occupant_name, "张三");
		click(orders, R.id.title_btn);
		assertPayMent(orders, 120);
		JSONObject order = newestOrder();
		assertEquals("接机", order.getString("useName"));
		assertEquals("CA1234", order.getString("fltNum"));
		assertEquals("北京首都国际机场T3", order.getString("useAddr"));
		assertEquals("张三", order.getString("passengerName"));
		// The order time is the flight's arrival, 9:45 on the picked day, not the picked 8:30
		// time; pickTime cleared the calendar, so seconds and milliseconds are zero on both sides.
		Calendar arrival = Calendar.getInstance();
		arrival.setTimeInMillis(day);
		arrival.set(Calendar.HOUR_OF_DAY, 9);
		arrival.set(Calendar.MINUTE, 45);
		assertEquals(arrival.getTimeInMillis(), order.getLong("useTime"));
	}

	@Test
	public void pickUpByAirportTakesTheAirportWheel() throws Exception {
		final Jieji jieji = form(JIEJI, Jieji.class);
		// Switching to the airport tab sets the airport field's click listener only after a delay,
		// hence the wait before tapping it.
		click(jieji, R.id.airliner_tab2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return jieji.findViewById(R.id.airport_address).hasOnClickListeners();
			}
		});
		// closed by a touch outside first: the popup opened next takes the choice
		click(jieji, R.id.airport_address);
		touchOutsidePopup();
		click(jieji, R.id.airport_address);
		View popup = popup();
		((WheelView) popup.findViewById(R.id.airport)).setCurrentItem(1);
		popup.findViewById(R.id.btn_sure).performClick();
		// Unlike the flight-number path, useTime here equals the picked time exactly.
		long time = pickTime(jieji, R.id.airport_time, 4, 9, 8, 30);
		click(jieji, R.id.title_btn);
		JiejiOrders orders = follow(jieji, JiejiOrders.class);
		type(orders, R.id.order_occupant_name, "张三");
		click(orders, R.id.title_btn);
		assertPayMent(orders, 120);
		JSONObject order = newestOrder();
		assertEquals("北京首都国际机场T3", order.getString("useAddr"));
		assertEquals(time, order.getLong("useTime"));
	}

	@Test
	public void dropOffGoesToTheAirportChosen() throws Exception {
		Songji songji = form(SONGJI, Songji.class);
		long time = pickTime(songji, R.id.songji_time, 4, 9, 8, 30);
		// The map's suggestions for the city fill the address list; an address matching none leaves it empty.
		type(songji, R.id.songji_start_assress, "北京");
		// The suggestions are compared as a whole list, order included.
		assertEquals(Arrays.asList("北京站", "北京西站", "北京南站"), suggestions(songji));
		type(songji, R.id.songji_start_assress, "北京市朝阳区建国路1号");
		assertEquals(Arrays.<String>asList(), suggestions(songji));
		chooseFirstAirport(songji);
		click(songji, R.id.title_btn);
		SongjiOrders orders = follow(songji, SongjiOrders.class);
		type(orders, R.id.songji_order_occupant_name, "张三");
		click(orders, R.id.title_btn);
		// The drop-off fare is 110, against 120 for pick-up.
		assertPayMent(orders, 110);
		JSONObject order = newestOrder();
		assertEquals("送机", order.getString("useName"));
		assertEquals("北京市朝阳区建国路1号", order.getString("useAddr"));
		assertEquals("北京首都国际机场T2", order.getString("endAddr"));
		assertEquals(time, order.getLong("useTime"));
	}

	@Test
	public void dayHireIsOrderedAsUse3() throws Exception {
		// The day hire is stored with useId 3; the half-day hire below gets 4.
		RizuOrders orders = hire(RIZU);
		click(orders, R.id.title_btn);
		assertPayMent(orders, 500);
		JSONObject order = newestOrder();
		assertEquals(3, order.getLong("useId"));
		assertEquals("日租", order.getString("useName"));
		assertEquals("北京站", order.getString("useAddr"));
	}

	@Test
	public void halfDayHireIsPaidFromACreditedAccount() throws Exception {
		RizuOrders orders = hire(BANRIZU);
		// The credit comes after the form is filled but before submitting, so the submit sees
		// 1000, enough for the 300 fare, and pays from the account. It then returns to TabGroup at
		// index 1 instead of opening PayMent.
		Backend.credit(PassengerApp.mobile, 1000);
		click(orders, R.id.title_btn);
		Intent next = nextStarted(orders);
		assertEquals(TabGroup.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("index", 0));
		assertEquals("下单成功，已从账户余额支付300元", lastToast());
		JSONObject order = newestOrder();
		assertEquals(4, order.getLong("useId"));
		assertEquals("半日租", order.getString("useName"));
		assertEquals(1, order.getInt("isPay"));
	}

	@Test
	public void sightTripGoesToTheSightChosen() throws Exception {
		Zhoubian zhoubian = form(ZHOUBIAN, Zhoubian.class);
		// The sight chosen in the first CarType is shown as the destination before anything is
		// typed.
		assertEquals("八达岭长城", text(root(zhoubian), R.id.zhoubian_end_address));
		long time = pickTime(zhoubian, R.id.zhoubian_time, 4, 9, 8, 30);
		type(zhoubian, R.id.zhoubian_start_assress, "北京站");
		click(zhoubian, R.id.title_btn);
		ZhoubianOrders orders = follow(zhoubian, ZhoubianOrders.class);
		type(orders, R.id.zhoubian_order_occupant_name, "张三");
		click(orders, R.id.title_btn);
		assertPayMent(orders, 450);
		JSONObject order = newestOrder();
		// For this sight trip the stored useId is 101, not the 3 or 4 used for hires.
		assertEquals(101, order.getLong("useId"));
		assertEquals("八达岭长城", order.getString("endAddr"));
		assertEquals(time, order.getLong("useTime"));
	}

	@Test
	public void timeRepickedOnTheOrderScreenIsTheTimeSent() throws Exception {
		RizuOrders orders = hire(RIZU);
		// A picker closed by a touch outside is opened anew by the next tap.
		click(orders, R.id.rizu_order_car_time);
		touchOutsidePopup();
		// next year's February: the month wheel gives the days of that month; last day, 23:59
		long time = pickTime(orders, R.id.rizu_order_car_time, 1, -1, -1, -1);
		Calendar feb = Calendar.getInstance();
		feb.setTimeInMillis(time);
		// These check the picked values as well as the round trip: February, its actual last day
		// in that year (28 or 29), and 23:59.
		assertEquals(Calendar.FEBRUARY, feb.get(Calendar.MONTH));
		assertEquals(feb.getActualMaximum(Calendar.DAY_OF_MONTH), feb.get(Calendar.DAY_OF_MONTH));
		assertEquals(23 * 60 + 59, feb.get(Calendar.HOUR_OF_DAY) * 60 + feb.get(Calendar.MINUTE));
		click(orders, R.id.title_btn);
		assertPayMent(orders, 500);
		assertEquals(time, newestOrder().getLong("useTime"));
	}

	@Test
	public void orderThatCannotBeSentSaysSo() throws Exception {
		Jieji jieji = form(JIEJI, Jieji.class);
		type(jieji, R.id.flight_number, "CA1234");
		pickTime(jieji, R.id.flight_time, 4, 9, 8, 30);
		click(jieji, R.id.title_btn);
		JiejiOrders orders = follow(jieji, JiejiOrders.class);
		type(orders, R.id.order_occupant_name, "张三");
		// hangingUp() supplies a ServerSocket; while it is open the submit fails with the
		// connection toast and no screen starts, and closing it in finally keeps later tests clear
		// of it.
		ServerSocket server = hangingUp();
		try {
			click(orders, R.id.title_btn);
			waitForToast(orders.getString(R.string.connect_exception_prompt));
			assertNull(shadowOf(orders).getNextStartedActivity());
		} finally {
			server.close();
		}
	}

	@Test
	public void dropOffFormRefusesEmptyRequiredFields() throws Exception {
		Songji songji = form(SONGJI, Songji.class);
		// Missing fields are refused one at a time, in the order time, start address, airport;
		// filling each one moves the refusal to the next.
		click(songji, R.id.title_btn);
		assertEquals("请选择用车时间", lastToast());
		pickTime(songji, R.id.songji_time, 4, 9, 8, 30);
		click(songji, R.id.title_btn);
		assertEquals("请输入上车地点", lastToast());
		type(songji, R.id.songji_start_assress, "北京市朝阳区建国路1号");
		click(songji, R.id.title_btn);
		assertEquals("请选择送达机场", lastToast());
		chooseFirstAirport(songji);
		click(songji, R.id.title_btn);
		// nextStarted takes the SongjiOrders start off the queue, so the null check proves only
		// that one activity was started.
		assertEquals(SongjiOrders.class.getName(), nextStarted(songji).getComponent().getClassName());
		assertNull(shadowOf(songji).getNextStartedActivity());
	}

	/** A new user's tab 1: taps the service row, then in CarType the first sight (sight trips) and the first car. */
	private <T extends Activity> T form(int row, Class<T> form) throws Exception {
		TabGroup tabs = signedIn(newPhone());
		// Tab 1's activity is registered as "one" in the TabGroup's LocalActivityManager.
		Activity one = tabs.getLocalActivityManager().getActivity("one");
		((ListView) one.findViewById(R.id.one_listView)).performItemClick(null, row, row);
		Activity carType = follow(one, CarType.class);
		// For sight trips the first CarType lists sights, and tapping its first row opens a second
		// CarType with the cars.
		if (row == ZHOUBIAN) {
			carType = follow(tapFirstRow(carType), CarType.class);
		}
		T screen = follow(tapFirstRow(carType), form);
		// Idling the main looper runs work the form posted while opening before the test starts
		// typing.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static Activity tapFirstRow(Activity carType) throws Exception {
		final ListView list = (ListView) carType.findViewById(R.id.car_listView);
		// The car list is filled after the screen opens, so the row is tapped only once the
		// adapter has at least one row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Adapter rows = list.getAdapter();
				return rows != null && rows.getCount() > 0;
			}
		});
		list.performItemClick(null, 0, 0);
		return carType;
	}

	/** Day or half-day hire: the Rizu form filled (a time, the start), on to RizuOrders with a name. */
	private RizuOrders hire(int row) throws Exception {
		Rizu rizu = form(row, Rizu.class);
		pickTime(rizu, R.id.rizu_time, 4, 9, 8, 30);
		type(rizu, R.id.rizu_start_assress, "北京站");
		click(rizu, R.id.title_btn);
		RizuOrders orders = follow(rizu, RizuOrders.class);
		type(orders, R.id.rizu_order_occupant_name, "张三");
		return orders;
	}

	/**
	 * Opens the field's date picker, turns the wheels (next year; month, day, hour, minute rows,
	 * -1 for the last row) and presses sure. Returns the time the wheels showed.
	 */
	private static long pickTime(Activity a, int field, int... rows) throws Exception {
		click(a, field);
		View popup = popup();
		int[] ids = { R.id.year, R.id.month, R.id.days, R.id.hour, R.id.mins };
		int[] values = new int[ids.length];
		// Every wheel is set before any is read, because the month wheel changes which days the
		// days wheel offers; a value read during the same pass could come from the old list.
		for (int i = 0; i < ids.length; i++) {
			WheelView wheel = (WheelView) popup.findViewById(ids[i]);
			// rows[0..3] map to the month, day, hour and minute wheels. A negative row picks the
			// last item: on a 29-item days wheel, -1 selects row 28.
			int row = i == 0 ? 1 : rows[i - 1];
			wheel.setCurrentItem(row < 0 ? wheel.getAdapter().getItemsCount() - 1 : row);
		}
		for (int i = 0; i < ids.length; i++) {
			WheelView wheel = (WheelView) popup.findViewById(ids[i]);
			// Values are parsed from the items' text, so each wheel item must be a plain number.
			values[i] = Integer.parseInt(wheel.getAdapter().getItem(wheel.getCurrentItem()));
		}
		popup.findViewById(R.id.btn_sure).performClick();
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the time lands on a whole minute, as the
		// useTime comparisons need.
		c.clear();
		// Month items are 1-based text while Calendar months are 0-based: item "2" becomes
		// Calendar.FEBRUARY.
		c.set(values[0], values[1] - 1, values[2], values[3], values[4]);
		return c.getTimeInMillis();
	}

	private static void chooseFirstAirport(final Songji songji) throws Exception {
		// The airport field gets its click listener only after a delay, as on the pick-up form.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return songji.findViewById(R.id.songji_airport).hasOnClickListeners();
			}
		});
		click(songji, R.id.songji_airport);
		// Pressing sure without turning the wheel takes its current row, the first airport.
		popup().findViewById(R.id.btn_sure).performClick();
	}

	/** Every entry of the address field's suggestion list, whatever the field's own filter shows. */
	private static List<String> suggestions(Songji songji) throws Exception {
		settle();
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((AutoCompleteTextView) songji.findViewById(R.id.songji_start_assress)).getAdapter();
		// filter(null) drops the filtering by the typed text, so every loaded entry is counted;
		// ArrayAdapter filters off the calling thread, hence the settle() calls before and after.
		adapter.getFilter().filter(null);
		settle();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			entries.add((String) adapter.getItem(i));
		}
		return entries;
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The unpaid order (a new user's balance is 0) leads to PayMent showing its amounts. */
	private static void assertPayMent(Activity orders, int amount) throws Exception {
		PayMent pay = follow(orders, PayMent.class);
		assertEquals("下单成功，账户余额不足，请支付", lastToast());
		// A new user's balance is 0, so the amount still due equals the total.
		assertEquals("应付金额：" + amount + " 元", text(root(pay), R.id.pay_total_money));
		assertEquals("还需支付：" + amount + " 元", text(root(pay), R.id.pay_need_money));
		assertEquals("账户余额：0 元", text(root(pay), R.id.pay_account_money));
	}

	/** The newest current order of the signed-in user, as the app's next ORDERS call returns it. */
	private static JSONObject newestOrder() throws Exception {
		return OrdersTest.orders(PassengerApp.mobile, false).getJSONObject(0);
	}
}
