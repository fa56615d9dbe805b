/*
 * Checks the app's start-up and the paths just after it. The manifest's launcher is Welcome and
 * leads to Login with cities loaded; the loop service later refreshes an order and offers an
 * update; a saved session skips login; a server that hangs up closes Welcome with a message. The
 * orders tab offers history and a confirmed customer-service call, flight numbers are imported
 * once, and changed server settings take effect on the next call. Tests that raise the backend's
 * version or move the port set them back before ending.
 */
package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.FlightAdapter;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.service.LoopService;
import cn.bravono.taxi.jiujiu.two.OrdersTest;
import cn.bravono.taxi.jiujiu.user.Login;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class StartTest extends AppCase {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsWelcomeThenLoginWithCities() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PassengerApp);
		// The launcher is resolved from the manifest's launch intent and loaded by name, so the
		// test checks what the package declares instead of assuming Welcome.
		Intent launch = PassengerApp.context.getPackageManager().getLaunchIntentForPackage(PassengerApp.context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(welcome instanceof Welcome);
		assertNotNull(welcome.findViewById(R.id.welcome));
		Login login = follow(welcome, Login.class);
		assertFalse(PassengerApp.citys.isEmpty());
		assertEquals("北京", PassengerApp.citys.get(0).getName());
		assertNotNull(login.findViewById(R.id.login_btn));
		// The map stand-in starts quietly: the only message shown is the settings screen's own.
		List<String> shown = new ArrayList<String>();
		// Toasts are read through toast_text in their view, since the app shows its messages in
		// its own layout.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			shown.add(text(toast.getView(), R.id.toast_text));
		}
		// Exactly one message may appear; any other start-up toast makes the list differ.
		assertEquals(Arrays.asList("修改成功"), shown);
		// The app starts its loop service once. Signed in with the orders tab open, the service's
		// 30-second tick lists an order in the state the backend has since moved it to, and its
		// update check, 10 s after the start, offers a newer version.
		Intent loop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started service is only recorded, not run. Its Intent is kept so the service can be
		// created later, once an order and the newer version exist.
		assertEquals(LoopService.class.getName(), loop.getComponent().getClassName());
		String phone = newPhone();
		register(phone, "secret1");
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pwd, "secret1");
		// A check an earlier test in this JVM left unanswered would block the service's.
		Config.updating = false;
		click(login, R.id.login_btn);
		TabGroup tabs = follow(login, TabGroup.class);
		// An order placed for this account after sign-in; it heads the orders list in its first
		// state.
		long num = OrdersTest.order(phone, "国贸");
		final ListView list = OrdersTest.ordersTab(tabs);
		assertEquals("待付款", text(OrdersTest.row(list, 0), R.id.book_state_tv));
		// No check may be in flight when the newest version is raised, so that the check the
		// service starts is the one that finds version 2.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Config.updating;
			}
		});
		Backend.setNewestVersion(2);
		try {
			// Alarms the service sets then fire by themselves as the main looper's clock moves on.
			ShadowAlarmManager.setAutoSchedule(true);
			Robolectric.buildService(LoopService.class, loop).create();
			// The backend moves the order only after the service exists, so only the service's
			// tick can bring the new state into the list.
			Backend.setOrderState(num, 2);
			// Thirty seconds of looper time cover both the update check at 10 s and the first 30 s
			// tick.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "车辆安排成功".equals(text(OrdersTest.row(list, 0), R.id.book_state_tv));
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					return d != null && d.isShowing() && d.findViewById(R.id.update_info) != null;
				}
			});
			// Declining the update must clear Config.updating, or later checks would stay blocked.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(Config.updating);
		} finally {
			Backend.setNewestVersion(1);
		}
	}

	@Test
	public void savedLoginGoesToMainTabs() throws Exception {
		// A name already stored is kept: the profile is not fetched again over it.
		SessionAdapter session = new SessionAdapter(PassengerApp.context);
		session.set("username", "张三");
		session.close();
		TabGroup tabs = signedIn(newPhone());
		assertNotNull(tabs.findViewById(R.id.viewpager));
		settle();
		assertEquals("张三", session.get("username"));
	}

	@Test
	public void welcomeSaysSoAndClosesWhenTheServerHangsUp() throws Exception {
		// hangingUp opens a ServerSocket; it is closed in finally so a failed assertion does not
		// leave it bound.
		ServerSocket server = hangingUp();
		try {
			Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
			waitForToast(welcome.getString(R.string.connect_exception_prompt));
			assertTrue(welcome.isFinishing());
		} finally {
			server.close();
		}
	}

	@Test
	public void ordersTabOffersHistoryAndCallsCustomerServiceAfterConfirming() throws Exception {
		TabGroup tabs = signedIn(newPhone());
		Button history = (Button) tabs.findViewById(R.id.title_back_btn);
		// The history button is hidden on the first tab and must appear once the orders tab, page
		// 1 of the pager, is selected.
		assertEquals(View.GONE, history.getVisibility());
		click(tabs, R.id.tab2);
		assertEquals(1, ((ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(View.VISIBLE, history.getVisibility());
		click(tabs, R.id.title_btn);
		// The customer-service button asks first, and only confirming the dialog starts the call.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		Intent call = nextStarted(tabs);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
	}

	@Test
	public void welcomeImportsFlightNumbersOnce() throws Exception {
		// The asset holds one flight number per line. After each start the table must hold exactly
		// that many, so a second start that imported again would double the count.
		int lines = assetLines("flights.so");
		follow(startWelcome(), Login.class);
		assertEquals(lines, flights().size());
		assertTrue(flights().contains("CA1234"));
		follow(startWelcome(), Login.class);
		assertEquals(lines, flights().size());
	}

	@Test
	public void serverSettingsAreUsedByTheNextCall() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// An empty port must be refused with a message, leaving the screen open and the port the
		// app uses unchanged.
		type(config, R.id.server_tcp_port, "");
		click(config, R.id.submit);
		assertEquals("端口须为数字", lastToast());
		assertFalse(config.isFinishing());
		assertEquals(Backend.TCP_PORT, Config.SERVER_TCP_PORT);
		String phone = newPhone();
		register(phone, "secret1");
		// Binding port 0 gets a free port from the system, and closing it at once leaves a port
		// where nothing listens, so the login's connection fails.
		ServerSocket unused = new ServerSocket(0);
		int closedPort = unused.getLocalPort();
		unused.close();
		setTcpPort(closedPort);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pwd, "secret1");
		click(login, R.id.login_btn);
		waitForToast(login.getString(R.string.connect_exception_prompt));
		setTcpPort(Backend.TCP_PORT);
		// The same Login screen, with its fields still filled, logs in once the port points back
		// at the backend.
		click(login, R.id.login_btn);
		follow(login, TabGroup.class);
	}

	private static void setTcpPort(int port) {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		type(config, R.id.server_tcp_port, String.valueOf(port));
		click(config, R.id.submit);
		assertTrue(config.isFinishing());
	}

	/** Starts Welcome and waits until the threads it started (the flight import among them) have ended. */
	private static Welcome startWelcome() throws Exception {
		// Threads alive before and after setup are compared, and the difference is what Welcome
		// started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		final Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Thread thread : started) {
					// Threads whose names start with backend- are left out, so only the app's own
					// threads have to end. A thread that ended before the second snapshot was
					// never in the set and needs no wait.
					if (thread.isAlive() && !thread.getName().startsWith("backend-")) {
						return false;
					}
				}
				return true;
			}
		});
		return welcome;
	}

	private static List<String> flights() {
		FlightAdapter flight = new FlightAdapter(PassengerApp.context);
		try {
			// An empty number filter is used to get the whole table, which the size check relies
			// on.
			return flight.findFlightListByNum("");
		} finally {
			flight.close();
		}
	}

	private static int assetLines(String name) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(PassengerApp.context.getAssets().open(name)));
		int lines = 0;
		while (in.readLine() != null) {
			lines++;
		}
		in.close();
		return lines;
	}
}
