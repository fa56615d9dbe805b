/*
 * Robolectric tests of the account tab, Three: its balance, coupon and card-state labels, binding
 * a credit card through CreditCardSelected and CreditCardBind, and saving invoice details that
 * later orders carry. The labels fill in after the tab opens, so checks poll them with shows()
 * through waitFor instead of asserting at once. The card test walks refused() through the bind
 * form's checks one at a time: each press gets the next refusal toast, and the field it asks for
 * is then filled. Those calls must therefore follow the order in which the app checks its fields.
 */
package cn.bravono.taxi.jiujiu.three;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.AppCase;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.four.WebActivity;
import cn.bravono.taxi.jiujiu.wheel.WheelView;
import cn.bravono.taxi.jiujiu.two.OrdersTest;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class AccountTest extends AppCase {

	@Test
	public void accountTabShowsNameBalanceCouponsAndCardState() throws Exception {
		String mobile = newPhone();
		TabGroup tabs = signedIn(mobile);
		// The credit is applied after sign-in but before the tab opens, so the balance label shows
		// 88.
		Backend.credit(mobile, 88);
		Three three = openAccountTab(tabs);
		waitFor(shows(three, R.id.my_info_balance_value, "88"));
		// A new account is expected to show 30 in coupons and no bound card.
		waitFor(shows(three, R.id.my_info_coupon_value, "30"));
		waitFor(shows(three, R.id.my_info_creditcard_value, "未绑定"));
		assertEquals("欢迎您，乘客", text(three.getWindow().getDecorView(), R.id.my_info_user_name));
	}

	@Test
	public void bindCreditCardFromBankListThroughFormChecks() throws Exception {
		Three three = openAccountTab(signedIn(newPhone()));
		click(three, R.id.my_info_layout_account_creditcard);
		CreditCardSelected selected = follow(three, CreditCardSelected.class);
		// The agreement text carries two links, first the car-service agreement and then the pay
		// authorization.
		assertEquals("car_service_agreement.html", agreementPage(selected, 0));
		assertEquals("pay_authorization.html", agreementPage(selected, 1));
		AlertDialog banks = bankList(selected);
		// The bank dialog lists five banks; choosing row 1 must fill the bank label with that same
		// name.
		assertEquals(5, banks.getListView().getCount());
		assertEquals("中国建设银行", banks.getListView().getItemAtPosition(1));
		shadowOf(banks).clickOnItem(1);
		assertEquals("中国建设银行", text(selected.getWindow().getDecorView(), R.id.credit_card_selected_tv_bank));
		click(selected, R.id.credit_cardselected_btn_submit);
		CreditCardBind bind = follow(selected, CreditCardBind.class);
		// The card number must have 16 digits.
		refused(bind, "请输入正确的16位信用卡号", R.id.credit_card_bind_et_number, "6227001234567890");
		// A two-digit code is entered first, so the next press is refused on the safe code's
		// length.
		type(bind, R.id.credit_card_bind_et_safecode, "12");
		refused(bind, "请输入3位安全验证码", R.id.credit_card_bind_et_safecode, "123");
		// A null value means the expiry, picked on wheels from the view passed as the field, which
		// is also where the chosen expiry is shown.
		refused(bind, "请设置有效期", R.id.credit_card_bind_tv_bank, null);
		refused(bind, "身份证号码不能为空", R.id.credit_card_bind_et_identity_number, "110101199001011234");
		refused(bind, "持卡人姓名不能为空", R.id.credit_card_bind_et_name, "张三");
		refused(bind, "手机号不能为空", R.id.credit_card_bind_et_phone, "13900001111");
		click(bind, R.id.title_btn);
		waitForToast("绑定成功");
		// A successful bind finishes the form, and the tab's card label then switches to bound.
		assertTrue(bind.isFinishing());
		waitFor(shows(three, R.id.my_info_creditcard_value, "已绑定"));
	}

	@Test
	public void invoiceInfoSavedAndGivenOnOrders() throws Exception {
		String mobile = newPhone();
		Three three = openAccountTab(signedIn(mobile));
		click(three, R.id.my_info_layout_other_note);
		MyInvoiceInfo invoice = follow(three, MyInvoiceInfo.class);
		click(invoice, R.id.title_btn);
		assertEquals("发票抬头和邮寄地址不能为空", lastToast());
		// closed by a touch outside first: the popup opened next takes the choice
		click(invoice, R.id.my_invoice_content);
		touchOutsidePopup();
		click(invoice, R.id.my_invoice_content);
		View wheels = popup();
		((WheelView) wheels.findViewById(R.id.airport)).setCurrentItem(1);
		wheels.findViewById(R.id.btn_sure).performClick();
		// The shown content must be entry 1 of the invoice_content array, the row set on the
		// wheel.
		String content = invoice.getResources().getStringArray(R.array.invoice_content)[1];
		assertEquals(content, text(invoice.getWindow().getDecorView(), R.id.my_invoice_content));
		type(invoice, R.id.my_invoice_name, "北京某某科技有限公司");
		type(invoice, R.id.my_invoice_addr, "北京市朝阳区建国路1号");
		click(invoice, R.id.title_btn);
		// Saving first asks for confirmation in a dialog, and the save and its toast follow only
		// its confirm button.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		waitForToast("发票信息保存成功");
		assertTrue(invoice.isFinishing());
		// An order booked after saving must carry the invoice title and mailing address in the
		// ORDERS reply.
		JSONObject order = newOrder(mobile);
		assertEquals("北京某某科技有限公司", order.getString("invoiceTitle"));
		assertEquals("北京市朝阳区建国路1号", order.getString("mailAdd"));
	}

	/** Taps tab 3 of the main tabs and returns its screen. */
	private static Three openAccountTab(TabGroup tabs) throws Exception {
		click(tabs, R.id.tab3);
		return (Three) tabs.getLocalActivityManager().getActivity("three");
	}

	/**
	 * Returns a poll condition rather than a boolean, so the label is read again on every waitFor
	 * try.
	 */
	private static Callable<Boolean> shows(final Activity a, final int id, final String value) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(a.getWindow().getDecorView(), id));
			}
		};
	}

	/**
	 * Presses the bind form's 完成, checks the app's refusal, then fills the field it asked for
	 * (value null: the expiry, picked in its popup).
	 */
	private static void refused(CreditCardBind bind, String message, int field, String value) {
		click(bind, R.id.title_btn);
		assertEquals(message, lastToast());
		// After a refusal the form must stay open.
		assertTrue(!bind.isFinishing());
		if (value == null) {
			// closed by a touch outside first: the popup opened next takes the choice
			click(bind, field);
			touchOutsidePopup();
			click(bind, field);
			View wheels = popup();
			Calendar now = Calendar.getInstance();
			// The expiry month is six months from now, wrapping past December: from August (index
			// 7) it is (7 + 6) % 12 = 1, February.
			int month = (now.get(Calendar.MONTH) + 6) % 12;
			((WheelView) wheels.findViewById(R.id.year)).setCurrentItem(now.get(Calendar.YEAR) + 1 - 1970);
			((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(month);
			// The year row now.YEAR + 1 - 1970 relies on the year wheel starting at 1970, so next
			// year is picked; the field then shows month/year with a 1-based, unpadded month.
			wheels.findViewById(R.id.btn_sure).performClick();
			assertEquals((month + 1) + "/" + (now.get(Calendar.YEAR) + 1), text(bind.getWindow().getDecorView(), field));
		} else {
			type(bind, field, value);
		}
	}

	/** Waits until the bank list has loaded (the loading dialog is gone), then taps the bank row. */
	private static AlertDialog bankList(CreditCardSelected selected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog loading = ShadowDialog.getLatestDialog();
				// Loading is over when the latest dialog is a ProgressDialog no longer showing;
				// until it appears, or while another dialog is latest, the wait keeps polling.
				return loading instanceof ProgressDialog && !loading.isShowing();
			}
		});
		click(selected, R.id.credit_card_selecting);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The content of the popup the app showed last. */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the n-th link of the card agreement text; returns the page its WebActivity loads. */
	private static String agreementPage(CreditCardSelected selected, int n) throws Exception {
		TextView protocol = (TextView) selected.findViewById(R.id.credit_card_tv_protocol);
		Spanned text = (Spanned) protocol.getText();
		// The n-th ClickableSpan is clicked directly, as a tap on that link would do.
		text.getSpans(0, text.length(), ClickableSpan.class)[n].onClick(protocol);
		WebView web = (WebView) follow(selected, WebActivity.class).findViewById(R.id.more_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + Backend.HOST + ":" + Backend.WEB_PORT + "/apps-web/"));
		// Only the part after the last slash is returned, for example car_service_agreement.html.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Books a day hire through the app's data source and returns it as the ORDERS reply gives it. */
	private static JSONObject newOrder(String mobile) throws Exception {
		Done done = new Done();
		// The positional arguments book a day hire, service id 3 at 500, one day ahead (86400000
		// ms); done is the callback, and awaiting it puts the ORDERS query after the submit has
		// reported back.
		PassengerApp.datas.submitOrder(0, 3, "日租", 1, "经济型", "", "500", System.currentTimeMillis() + 86400000L,
				"北京站", "", 0, "乘客", mobile, mobile, "乘客", 1, 100101000000L, "", "", "", "", done);
		done.await();
		return OrdersTest.orders(mobile, false).getJSONObject(0);
	}
}
