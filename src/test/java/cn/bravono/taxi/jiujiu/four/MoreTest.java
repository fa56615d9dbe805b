/*
 * Robolectric tests of the More tab screen, Four, for a freshly signed-in user. Each test opens
 * the tab through openMoreTab, taps one row, and checks the screen, toast, dialog or intent that
 * follows. page() extends the row check by fetching the loaded URL over HTTP from the backend's
 * web server, so those rows need that server to answer. The update test changes static state other
 * tests in the JVM also see, Config.updating and the backend's newest version, and puts the
 * version back to 1 in a finally block.
 */
package cn.bravono.taxi.jiujiu.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import cn.bravono.taxi.jiujiu.AppCase;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.TabGroup;
import cn.bravono.taxi.jiujiu.Welcome;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.user.Login;
import cn.bravono.taxi.jiujiu.user.Register;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

public class MoreTest extends AppCase {

	@Test
	public void pageRowsOpenTheBackendsPagesAndAboutUs() throws Exception {
		Four four = openMoreTab(signedIn(newPhone()));
		// page() strips the backend's /apps-web/ prefix from the loaded URL, so the expected
		// values are bare file names.
		assertEquals("help.html", page(four, R.id.more_layout_help));
		assertEquals("member_agreement.html", page(four, R.id.more_layout_member_registration_protocol));
		assertEquals("car_service_agreement.html", page(four, R.id.more_layout_car_service_agreement));
		assertEquals("pay_authorization.html", page(four, R.id.more_layout_pay_authorization));
		// About us is checked through the WebActivity's own title and intro views rather than
		// through a loaded URL.
		click(four, R.id.more_layout_aboutus);
		WebActivity about = follow(four, WebActivity.class);
		assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.title_name));
		assertTrue(text(about.getWindow().getDecorView(), R.id.more_aboutus_intro).length() > 0);
	}

	@Test
	public void updateCheckTellsNewestOrOffersTheUpdate() throws Exception {
		// A check an earlier test in this JVM left unanswered would block this one.
		Config.updating = false;
		Four four = openMoreTab(signedIn(newPhone()));
		// Waits until Config.updating is false again, so a check still running after the tab
		// opened cannot absorb the tap below.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Config.updating;
			}
		});
		// With the backend's newest version at 1, the shown version is V1.0 and a tap yields the
		// already-newest toast.
		assertEquals("V1.0", text(four.getWindow().getDecorView(), R.id.more_layout_update_curVer));
		click(four, R.id.more_layout_update);
		waitForToast("已经是最新版本");
		// Raising the newest version to 2 turns the same tap into the update offer dialog; the
		// finally block restores 1 because this is shared static state.
		Backend.setNewestVersion(2);
		try {
			click(four, R.id.more_layout_update);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(offer.isShowing());
			assertEquals("升级提示", shadowOf(offer).getTitle().toString());
			assertTrue(text(offer.getWindow().getDecorView(), R.id.update_info).contains("修复已知问题"));
			// Declining must both dismiss the dialog and clear Config.updating; idling the main
			// looper lets the dismissal run before those checks.
			offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(!offer.isShowing());
			assertTrue(!Config.updating);
		} finally {
			Backend.setNewestVersion(1);
		}
	}

	@Test
	public void logOutClearsThePasswordAndLandsOnLogin() throws Exception {
		TabGroup tabs = signedIn(newPhone());
		// more_layout_exit is the log-out row, which is tested apart from the R.id.exit quit
		// button below.
		click(openMoreTab(tabs), R.id.more_layout_exit);
		Login login = follow(tabs, Login.class);
		// An empty password field on Login shows that the saved password was cleared.
		assertEquals("", text(login.getWindow().getDecorView(), R.id.login_pwd));
		assertTrue(tabs.isFinishing());
		// The next start no longer logs in by itself.
		follow(Robolectric.buildActivity(Welcome.class).setup().get(), Login.class);
	}

	@Test
	public void quitClosesTheMainTabs() throws Exception {
		TabGroup tabs = signedIn(newPhone());
		click(openMoreTab(tabs), R.id.exit);
		// Quit finishes the tabs without starting any activity, which is what separates it from
		// log-out.
		assertTrue(tabs.isFinishing());
		assertEquals(null, shadowOf(tabs).getNextStartedActivity());
	}

	@Test
	public void shareOffersTheAppsShareText() throws Exception {
		Four four = openMoreTab(signedIn(newPhone()));
		click(four, R.id.more_layout_share);
		// The share row wraps an ACTION_SEND intent in a chooser; the inner intent is read from
		// EXTRA_INTENT and must carry the app's share string as its text.
		Intent chooser = nextStarted(four);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(four.getString(R.string.more_aboutus_share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactUsCallsTheHotlineAfterConfirming() throws Exception {
		Four four = openMoreTab(signedIn(newPhone()));
		click(four, R.id.more_layout_contactus);
		// Contact us first shows a confirm dialog, and only its confirm button starts the call
		// intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		Intent call = nextStarted(four);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
	}

	@Test
	public void registersAgreementLinkOpensItsPage() throws Exception {
		// With nobody signed in, Welcome leads to Login, and from there Register's agreement link
		// goes through the same page() check as the More rows.
		Login login = follow(Robolectric.buildActivity(Welcome.class).setup().get(), Login.class);
		click(login, R.id.register_btn);
		Register register = follow(login, Register.class);
		assertEquals("member_agreement.html", page(register, R.id.agreement));
	}

	/** Taps tab 4 of the main tabs and returns its screen. */
	private static Four openMoreTab(TabGroup tabs) {
		click(tabs, R.id.tab4);
		// The tab's activity is looked up under the id "four"; the cast throws ClassCastException
		// if that id holds another screen.
		return (Four) tabs.getLocalActivityManager().getActivity("four");
	}

	/**
	 * Taps the row, opens the WebActivity it asks for and returns the page its WebView loads, after
	 * checking the URL is the backend's web server and answers there.
	 */
	private static String page(Activity from, int row) throws Exception {
		click(from, row);
		WebView web = (WebView) follow(from, WebActivity.class).findViewById(R.id.more_webview);
		// The shadow records the last URL handed to the WebView, which is what the row asked for.
		String url = shadowOf(web).getLastLoadedUrl();
		String base = "http://" + Backend.HOST + ":" + Backend.WEB_PORT + "/apps-web/";
		assertTrue(url, url.startsWith(base));
		// For a URL ending in /apps-web/help.html the page is help.html.
		String page = url.substring(base.length());
		// The page must really be served: the response code must be 200 and the body must contain
		// the page name.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		InputStream in = http.getInputStream();
		assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(page));
		in.close();
		return page;
	}
}
