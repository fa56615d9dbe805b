/*
 * Opens every activity under Robolectric with the extras it reads and checks that the views its
 * code looks up are in its layout. It then checks the manifest, so no declared activity goes
 * untried. A second test drives the Songji screen's two pickers, the app's confirm dialog and the
 * update dialog. Each screen's Intent comes from with(), which builds extras from name, value
 * pairs and can start from a shared base array. Beans come from fromJson, which parses with the
 * app's own Gson. Both tests begin signed in with a fresh phone number.
 */
package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.PopupWindow;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Window;
import cn.bravono.taxi.jiujiu.four.Four;
import cn.bravono.taxi.jiujiu.four.WebActivity;
import cn.bravono.taxi.jiujiu.one.*;
import cn.bravono.taxi.jiujiu.one.bean.AttractionsBean;
import cn.bravono.taxi.jiujiu.one.bean.CarTypeBean;
import cn.bravono.taxi.jiujiu.payment.PayMent;
import cn.bravono.taxi.jiujiu.payment.Recharge;
import cn.bravono.taxi.jiujiu.three.*;
import cn.bravono.taxi.jiujiu.two.*;
import cn.bravono.taxi.jiujiu.two.adapter.BookAdapter;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;
import cn.bravono.taxi.jiujiu.user.*;
import cn.bravono.taxi.jiujiu.util.Util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** Every screen of the manifest, and the pop-ups and dialogs, open with the views their code looks up. */
public class ScreensTest extends AppCase {
	/**
	 * A car type as JSON, with its fares as strings, passed as the car extra to the booking
	 * screens and to the pop-up test.
	 */
	private static final String CAR = "{\"id\":1,\"name\":\"经济型\",\"desc\":\"大众帕萨特或同级 4座\",\"url\":\"/images/car/1.png\","
			+ "\"flagFall\":\"120\",\"excessMileagePrice\":\"3\",\"excessTimePrice\":\"1.5\",\"packagesKM\":\"30\",\"packagesTime\":\"1\",\"cityId\":1}";
	/**
	 * A finished, paid order (state 4, isPay 1, needPay 0), given to BookDetailActivity together
	 * with the history list type.
	 */
	private static final String ORDER = "{\"id\":900001,\"orderNum\":900001,\"state\":4,\"isPay\":1,\"paid\":120,\"useId\":1,\"useName\":\"接机服务\","
			+ "\"useTime\":1767225600000,\"endTime\":1767229200000,\"createTime\":1767222000000,\"updateTime\":1767229200000,"
			+ "\"taximodelsId\":1,\"taximodelsName\":\"经济型\",\"price\":120,\"fltNum\":\"CA1234\",\"useAddr\":\"北京首都国际机场T3\","
			+ "\"endAddr\":\"国贸\",\"passengerName\":\"乘客\",\"passengerPhone\":\"13900000000\",\"flagFall\":\"120\",\"excessMileagePrice\":\"3\","
			+ "\"excessTimePrice\":\"1.5\",\"packagesKM\":\"30\",\"packagesTime\":\"1\",\"driverName\":\"王师傅\",\"driverMobile\":\"13800000000\","
			+ "\"carNumber\":\"京A12345\",\"totalFee\":120,\"needPay\":0,\"surchage\":\"0\"}";

	@Test
	public void everyScreenOpensWithItsViews() throws Exception {
		// Signed in first, so screens that need an account open as they would after a login.
		signedIn(newPhone());
		CarTypeBean car = fromJson(CAR, CarTypeBean.class);
		AttractionsBean sight = fromJson("{\"id\":101,\"name\":\"八达岭长城\"}", AttractionsBean.class);
		// Base extras shared by the booking forms; rows pass this first to with(), so the car,
		// city, use name and city code go in before the row's own pairs. cityAdminCode is a Long
		// because its value is beyond the int range.
		Object[] form = { "car", car, "city", PassengerApp.citys.get(0), "useName", "接机服务", "cityAdminCode", 100101000000L };
		// Each row holds the activity class, the Intent it is started with, and the view ids that
		// must be found once it has settled. CarType and WebActivity appear twice, once per extra
		// value, because each value leads to different views being checked.
		Object[][] screens = {
				{ Welcome.class, with(), new int[] { R.id.welcome } },
				{ ConfigActivity.class, with(), new int[] { R.id.server_ip, R.id.server_tcp_port, R.id.submit } },
				{ Login.class, with(), new int[] { R.id.login_name, R.id.login_pwd, R.id.login_save_pwd, R.id.login_btn } },
				{ Register.class, with("phone", "13900000000"), new int[] { R.id.register_verifycode, R.id.register_user_sex, R.id.agreement } },
				{ ForgetPwd.class, with("phone", "13900000000"), new int[] { R.id.forget_name, R.id.forget_btn } },
				{ ForgetPwd2.class, with("phone", "13900000000"), new int[] { R.id.forget_verifycode, R.id.forget_pwd2, R.id.forget_submit } },
				{ TabGroup.class, with(), new int[] { R.id.viewpager, R.id.tab4, R.id.tab2number, R.id.title_back_btn } },
				{ One.class, with(), new int[] { R.id.one_listView } },
				{ CarType.class, with("useId", 1L, "useName", "接机服务", "cityAdminCode", 100101000000L), new int[] { R.id.car_city_name, R.id.car_listView } },
				{ CarType.class, with("useId", 5L, "useName", "周边游", "cityAdminCode", 100101000000L), new int[] { R.id.car_city_layout, R.id.car_listView } },
				{ Jieji.class, with(form, "useId", 1L), new int[] { R.id.airliner_tab2, R.id.flight_number, R.id.flight_time, R.id.airport_address } },
				{ JiejiOrders.class, with(form, "useId", 1L, "carTime", "2026-01-01 08:00", "startAddress", "北京首都国际机场T3", "flightNum", "CA1234"),
						new int[] { R.id.order_occupant_name, R.id.order_car_time, R.id.order_end_add, R.id.tv_book_detail_youhuiquan } },
				{ Songji.class, with(form, "useId", 2L), new int[] { R.id.songji_time, R.id.songji_start_assress, R.id.songji_airport } },
				{ SongjiOrders.class, with(form, "useId", 2L, "date", "2026-01-01 08:00", "startAddress", "国贸", "startAddressAdd", "", "airport", "北京首都国际机场T3"),
						new int[] { R.id.songji_order_end_add, R.id.songji_order_car_price, R.id.songji_order_occupant_phone } },
				{ Rizu.class, with(form, "useId", 3L), new int[] { R.id.rizu_time, R.id.rizu_start_assress, R.id.rizu_start_assress_add } },
				{ RizuOrders.class, with(form, "useId", 4L, "date", "2026-01-01 08:00", "startAddress", "国贸", "startAddressAdd", ""),
						new int[] { R.id.rizu_order_car_time, R.id.rizu_order_start_add, R.id.rizu_order_car_price } },
				{ Zhoubian.class, with(form, "useId", 5L, "attractions", sight), new int[] { R.id.zhoubian_end_address, R.id.zhoubian_time } },
				{ ZhoubianOrders.class, with(form, "useId", 5L, "attractions", sight, "date", "2026-01-01 08:00", "startAddress", "国贸", "startAddressAdd", ""),
						new int[] { R.id.zhoubian_order_end_address, R.id.zhoubian_order_car_price } },
				{ Two.class, with(), new int[] { R.id.book_listView, R.id.no_order } },
				{ HistoryBookListActivity.class, with(), new int[] { R.id.history_listView, R.id.no_order } },
				{ BookDetailActivity.class, with("order", fromJson(ORDER, BookBean.class), "type", BookAdapter.BOOKLIST_HISTORY),
						new int[] { R.id.book_d_state_value, R.id.book_d_s_e_btn, R.id.track_pic_layout, R.id.book_d_fee_needpay, R.id.book_d_more_cbox } },
				{ BookServiceEvaluateActivity.class, with("orderNum", 900001L), new int[] { R.id.book_s_e_rgroup, R.id.book_s_e_rbtn3, R.id.book_s_e_sub_btn } },
				{ LaneTrack.class, with("orderNum", 900001L), new int[] { R.id.title_name } },
				{ TrackPictureActivity.class, with("bookId", "900001"), new int[] { R.id.iv_photo } },
				{ Three.class, with(), new int[] { R.id.my_info_user_name, R.id.my_info_balance_value, R.id.my_info_layout_account_creditcard } },
				{ CreditCardSelected.class, with(), new int[] { R.id.credit_card_selecting, R.id.credit_card_tv_protocol, R.id.credit_cardselected_btn_submit } },
				{ CreditCardBind.class, with("bankNum", "CMBCHINACREDIT"), new int[] { R.id.credit_card_bind_et_number, R.id.tmp_view, R.id.credit_card_bind_bankicon } },
				{ MyInvoiceInfo.class, with(), new int[] { R.id.my_invoice_name, R.id.my_invoice_content, R.id.my_invoice_addr } },
				{ PayMent.class, with("total_money", 120, "need_money", 20, "account_money", 100, "coupon_amount", 0, "orderId", 1L),
						new int[] { R.id.pay_total_money, R.id.pay_need_money, R.id.ali_pay_btn, R.id.credit_pay_btn } },
				{ Recharge.class, with(), new int[] { R.id.recharge_money, R.id.ali_pay_btn, R.id.union_pay_btn } },
				{ Four.class, with(), new int[] { R.id.more_layout_update_curVer, R.id.more_layout_contactus, R.id.more_layout_exit } },
				{ WebActivity.class, with("source", 1), new int[] { R.id.more_webview, R.id.title_name } },
				{ WebActivity.class, with("source", 7), new int[] { R.id.title_back, R.id.title_name } } };
		// Names of the screens opened; a set, so the two rows each for CarType and WebActivity
		// count once.
		Set<String> opened = new HashSet<String>();
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) s[0];
			// The row's Intent gets its component here, so with() need not know the class; setup()
			// takes the activity through creation to a resumed, visible state.
			Activity a = Robolectric.buildActivity(screen, ((Intent) s[1]).setClass(PassengerApp.context, screen)).setup().get();
			// Welcome may finish itself, since it leads on to the next screen; any other screen
			// that finishes during setup did not open with these extras.
			assertFalse(screen.getName() + " closed itself", a.isFinishing() && screen != Welcome.class);
			settle();
			for (int id : (int[]) s[2]) {
				// The failure names the missing view by its resource entry name rather than its
				// number.
				assertNotNull(screen.getName() + " lacks " + a.getResources().getResourceEntryName(id), a.findViewById(id));
			}
			opened.add(screen.getName());
		}
		PackageManager pm = PassengerApp.context.getPackageManager();
		// Lists every activity the manifest declares, and each must match a name opened above, so
		// a new activity with no row in the table fails this test.
		for (ActivityInfo info : pm.getPackageInfo(PassengerApp.context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			assertTrue(info.name + " not opened", opened.contains(info.name));
		}
	}

	@Test
	public void popupsAndDialogsOpenWithTheirViews() throws Exception {
		signedIn(newPhone());
		// Songji is opened with its own extras, with the use name set to 送机服务 rather than the
		// shared form's.
		Songji songji = Robolectric.buildActivity(Songji.class, with("car", fromJson(CAR, CarTypeBean.class), "city", PassengerApp.citys.get(0),
				"useId", 2L, "useName", "送机服务", "cityAdminCode", 100101000000L).setClass(PassengerApp.context, Songji.class)).setup().get();
		settle();
		click(songji, R.id.songji_time);
		assertViews(latestPopup().getContentView(), R.id.year, R.id.month, R.id.days, R.id.hour, R.id.mins, R.id.btn_sure, R.id.btn_cancel);
		// Dismissed so that, if the airport tap opened nothing, latestPopup finds this pop-up
		// closed and fails instead of passing on it.
		latestPopup().dismiss();
		click(songji, R.id.songji_airport);
		assertViews(latestPopup().getContentView(), R.id.airport, R.id.btn_sure, R.id.btn_cancel);

		// The app's confirm dialog, with no listeners. Its custom title, message and two buttons
		// are looked up in the latest AlertDialog's decor view, where its content is laid out.
		Window.confirm(songji, "温馨提示", "确定拨打客服电话吗？", null, null, "确定", "取消");
		assertViews(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				R.id.dialog_title, R.id.dialog_message, R.id.dialog_confirm, R.id.dialog_cancel);

		// With the backend reporting version 2 and the app passing 1 as its current version, the
		// check finds a newer one and must show the dialog that holds update_info.
		Backend.setNewestVersion(2);
		try {
			Util.checkUpdate(PassengerApp.self, 1, false);
			// The check answers later, so the dialog is polled for rather than looked up at once.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					return d != null && d.isShowing() && d.findViewById(R.id.update_info) != null;
				}
			});
		} finally {
			// Restored even on failure, so later tests in the same JVM see no newer version.
			Backend.setNewestVersion(1);
		}
	}

	/**
	 * Takes the most recent pop-up the application shadow recorded and fails unless it is still
	 * showing.
	 */
	private static PopupWindow latestPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no pop-up shown", popup != null && popup.isShowing());
		return popup;
	}

	/**
	 * Fails on the first id not found under root, naming it.
	 */
	private static void assertViews(android.view.View root, int... ids) {
		for (int id : ids) {
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}

	/**
	 * Parses with the app's own Gson, so the beans are built the way the app's own parsing builds
	 * them.
	 */
	private static <T> T fromJson(String json, Class<T> type) {
		return cn.bravono.taxi.jiujiu.config.Config.gson.fromJson(json, type);
	}

	/** An intent with these extras: base pairs (an Object[] first) then name, value pairs. */
	private static Intent with(Object... pairs) {
		Intent intent = new Intent();
		// An odd count means the first element is a base Object[] of pairs. Its Intent is built
		// first, recursively, and the remaining pairs are added to it, replacing any base extra of
		// the same name. Example: with(form, "useId", 1L) has three elements, so form's eight
		// become the base Intent and only useId, 1L is left to add. With no arguments the count is
		// zero and the Intent is empty.
		if (pairs.length % 2 == 1) {
			intent = with((Object[]) pairs[0]);
			Object[] rest = new Object[pairs.length - 1];
			System.arraycopy(pairs, 1, rest, 0, rest.length);
			pairs = rest;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			String name = (String) pairs[i];
			Object v = pairs[i + 1];
			// The value's boxed type picks the extra type: a Long goes in as a long and an Integer
			// as an int. This matters because getLongExtra returns its default for an int extra.
			// Any other value, such as the beans and the city, is cast to Serializable, so a value
			// that is not Serializable fails here with a ClassCastException.
			if (v instanceof String) {
				intent.putExtra(name, (String) v);
			} else if (v instanceof Long) {
				intent.putExtra(name, ((Long) v).longValue());
			} else if (v instanceof Integer) {
				intent.putExtra(name, ((Integer) v).intValue());
			} else {
				intent.putExtra(name, (Serializable) v);
			}
		}
		return intent;
	}
}
