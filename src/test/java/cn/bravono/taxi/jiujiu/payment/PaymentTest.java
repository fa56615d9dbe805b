/*
 * Robolectric tests of paying for an order and of recharging the account, each for a new user. The
 * payment tests book an unpaid order through OrdersTest.order and open it from the orders tab. The
 * balance set with Backend.credit before the pay tap decides the route: 200 pays the 120 order in
 * place, while 0 or 50 brings the insufficient-balance toast and opens PayMent. The plug-in and
 * credit-card paths are expected to fail, so those tests check the failure message and that isPay
 * stays 0.
 */
package cn.bravono.taxi.jiujiu.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import cn.bravono.taxi.jiujiu.AppCase;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.three.CreditCardSelected;
import cn.bravono.taxi.jiujiu.two.BookDetailActivity;
import cn.bravono.taxi.jiujiu.two.OrdersTest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class PaymentTest extends AppCase {

	@Test
	public void payFromDetailRefusedOpensPayMentWithTheAmounts() throws Exception {
		String phone = newPhone();
		BookDetailActivity detail = unpaidDetail(phone);
		// With 50 credited, the pay screen shows 120 total and 50 balance, with the difference of
		// 70 still due.
		Backend.credit(phone, 50);
		PayMent pay = payMent(detail);
		assertEquals("应付金额：120 元", text(pay.getWindow().getDecorView(), R.id.pay_total_money));
		assertEquals("账户余额：50 元", text(pay.getWindow().getDecorView(), R.id.pay_account_money));
		assertEquals("还需支付：70 元", text(pay.getWindow().getDecorView(), R.id.pay_need_money));
		assertEquals(View.GONE, pay.findViewById(R.id.layout_youhuiquan_money).getVisibility());
		assertUnpaid(phone);
	}

	@Test
	public void payThroughThePlugInEndsUnpaid() throws Exception {
		String phone = newPhone();
		PayMent pay = payMent(unpaidDetail(phone));
		click(pay, R.id.ali_pay_btn);
		// The plug-in's result appears as an alert dialog whose message includes status code 6001.
		waitForDialog("支付未完成（状态码 6001）");
		// Once the result is shown, no progress dialog with the paying message may still be
		// showing.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing() && "正在支付，请稍候…".equals(text(d.getWindow().getDecorView(), android.R.id.message))));
		// the account is asked again, still short, and the pay screen shows what is due
		PayMent again = follow(pay, PayMent.class);
		assertEquals("还需支付：120 元", text(again.getWindow().getDecorView(), R.id.pay_need_money));
		assertUnpaid(phone);
	}

	@Test
	public void payByCreditCardNeedsABoundCardAndEndsUnpaid() throws Exception {
		String phone = newPhone();
		PayMent pay = payMent(unpaidDetail(phone));
		click(pay, R.id.credit_pay_btn);
		// Without a bound card the app toasts and starts CreditCardSelected; the pay screen stays,
		// so the second tap hits the same PayMent.
		waitForToast("信用卡未绑定，请先绑定");
		assertEquals(CreditCardSelected.class.getName(), nextStarted(pay).getComponent().getClassName());
		// The card is bound straight at the card service rather than through the UI, so the next
		// tap finds a card and reaches the charge, which fails.
		bindCard(phone);
		click(pay, R.id.credit_pay_btn);
		waitForToast("信用卡扣款失败，订单未支付");
		assertUnpaid(phone);
	}

	@Test
	public void rechargeThroughThePlugInEndsUnpaid() throws Exception {
		TabGroup tabs = signedIn(newPhone());
		click(tabs, R.id.tab3);
		Activity three = tabs.getLocalActivityManager().getActivity("three");
		click(three, R.id.my_info_layout_account_pay);
		Recharge recharge = follow(three, Recharge.class);
		click(recharge, R.id.ali_pay_btn);
		// With the amount empty the plug-in is not started, and the refusal comes as a toast.
		assertEquals("请输入充值金额", lastToast());
		type(recharge, R.id.recharge_money, "100");
		click(recharge, R.id.ali_pay_btn);
		waitForDialog("充值未完成（状态码 6001）");
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing() && "正在充值，请稍候…".equals(text(d.getWindow().getDecorView(), android.R.id.message))));
		// A failed recharge leaves the Recharge screen open.
		assertFalse(recharge.isFinishing());
	}

	@Test
	public void payFromDetailSucceedsWhenTheBalanceCovers() throws Exception {
		String phone = newPhone();
		BookDetailActivity detail = unpaidDetail(phone);
		Backend.credit(phone, 200);
		// 200 covers the 120 order, so the same tap that opens PayMent in the other tests pays in
		// place here and returns to the tabs at index 1.
		click(detail, R.id.title_btn);
		waitForToast("支付成功");
		Intent next = nextStarted(detail);
		assertEquals(TabGroup.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("index", 0));
		JSONObject order = OrdersTest.orders(phone, false).getJSONObject(0);
		assertEquals(1, order.getInt("isPay"));
		assertEquals(120, order.getInt("paid"));
	}

	/** A new user's unpaid order, opened from the orders tab. */
	private static BookDetailActivity unpaidDetail(String phone) throws Exception {
		TabGroup tabs = signedIn(phone);
		OrdersTest.order(phone, "首都机场T3");
		// The order is created before the orders tab is read, and the tab's first row is then
		// opened.
		OrdersTest.row(OrdersTest.ordersTab(tabs), 0).performClick();
		return follow(tabs, BookDetailActivity.class);
	}

	/** The detail's pay button: the account can't cover the order, so the pay screen opens. */
	private static PayMent payMent(BookDetailActivity detail) throws Exception {
		click(detail, R.id.title_btn);
		waitForToast("账户余额不足，请充值后支付");
		return follow(detail, PayMent.class);
	}

	private static void assertUnpaid(String phone) throws Exception {
		assertEquals(0, OrdersTest.orders(phone, false).getJSONObject(0).getInt("isPay"));
	}

	private static void waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					// String.valueOf turns a null message into "null", which never matches the
					// text sought.
					if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Binds a card for the user at the card service, as CreditCardBind's form sends it. */
	private static void bindCard(String phone) throws Exception {
		// The customer name is URL-encoded because it is not ASCII, and the body is written as
		// UTF-8 to match the Content-Type header.
		String form = "customerId=0&customerMobile=" + phone + "&bankNum=ICBCCREDIT&creditCardNum=6225880112345678"
				+ "&cvv=123&expireMonth=8&expireYear=2030&idCardNum=110101199001011234&customerName="
				+ URLEncoder.encode("乘客", "UTF-8") + "&phone=" + phone;
		HttpURLConnection c = (HttpURLConnection) new URL(Config.CREDIT_CARD_BIND_URL).openConnection();
		// setDoOutput(true) followed by getOutputStream sends the form as a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
