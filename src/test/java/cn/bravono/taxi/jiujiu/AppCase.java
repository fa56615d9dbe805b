package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.user.Register;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Base of the app's tests: the stand-in backend runs in-process on loopback and the app is
 * pointed at it through its own settings screen (ConfigActivity), as a tester would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Seeded from the clock so separate runs start at different numbers; kept below 10^8 so it
	 * fits eight digits.
	 */
	private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100000000L);

	@Before
	public void pointAtBackend() throws Exception {
		Backend.start();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		type(config, R.id.server_ip, Backend.HOST);
		type(config, R.id.server_tcp_port, String.valueOf(Backend.TCP_PORT));
		type(config, R.id.server_web_port, String.valueOf(Backend.WEB_PORT));
		config.findViewById(R.id.submit).performClick();
	}

	/**
	 * Points the app's TCP calls at a server on loopback that closes each connection as soon as it
	 * is made, as a dropped line does. Close it when done.
	 */
	protected static ServerSocket hangingUp() throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("backend-hangup") {
			public void run() {
				try {
					while (true) {
						// Closing the server makes accept throw, which ends this loop.
						server.accept().close();
					}
				} catch (IOException closed) {
				}
			}
		};
		// A daemon thread does not keep the test JVM alive.
		accept.setDaemon(true);
		accept.start();
		// Set directly, past the settings screen; it lasts until the port is set again.
		Config.SERVER_TCP_PORT = server.getLocalPort();
		return server;
	}

	/** Closes the popup shown last, as a touch outside it does. */
	protected static void touchOutsidePopup() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
	}

	/** A mobile number no other test has used. */
	protected static String newPhone() {
		// "139" plus eight digits, 11 in all, e.g. a counter of 42 gives 13900000042; it wraps
		// after 10^8.
		return "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
	}

	/** Runs the main looper until the condition holds (background calls post back to it). */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idles first so work posted by background threads runs before the check.
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			// Fails once about 15 s have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause gives worker threads time to post.
			Thread.sleep(20);
		}
	}

	/** Lets pending background replies arrive and be handled. */
	protected static void settle() throws Exception {
		// About 300 ms in 20 ms steps, then one last idle for replies posted during the final
		// sleep.
		for (int i = 0; i < 15; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted to the main looper before returning.
		ShadowLooper.idleMainLooper();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the app's last toast (common.Toast shows it in my_toast's toast_text). */
	protected static String lastToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		// null when no toast has been shown.
		return toast == null ? null : text(toast.getView(), R.id.toast_text);
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	/** Waits until the activity asks for another screen and returns that intent. */
	protected static Intent nextStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Opens the screen the activity asked for, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent intent = nextStarted(from);
		assertNotNull(intent.getComponent());
		// The failure message names the screen that was actually started.
		assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** A data-source callback a test waits on: await() returns the reply, failing on an error. */
	public static class Done extends LoadCallback<String> {
		private boolean done;
		private String reply;
		private Throwable failure;

		public void handle(String reply) {
			this.reply = reply;
		}

		public void error(Throwable e) {
			failure = e;
		}

		public void complete() {
			// complete comes last, so await stops only after handle or error has run.
			done = true;
		}

		public String await() throws Exception {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return done;
				}
			});
			// Fails with the error's text if the call reported one.
			assertNull(String.valueOf(failure), failure);
			return reply;
		}
	}

	/** Registers a user through the app's own data source with the code the backend made. */
	protected static void register(String mobile, String password) throws Exception {
		Done code = new Done();
		// The code is requested first so that Backend.code has one for this mobile.
		PassengerApp.datas.getCode(mobile, Register.CODE_TYPE, code);
		code.await();
		Done registered = new Done();
		PassengerApp.datas.register(mobile, Backend.code(mobile, Register.CODE_TYPE), "乘客", "p@example.com", "1", password, registered);
		registered.await();
	}

	/** A registered user whose login is saved, started from the launcher: returns the main tabs. */
	protected static TabGroup signedIn(String mobile) throws Exception {
		register(mobile, "secret1");
		// Saved before Welcome starts so that it finds a stored login.
		SessionAdapter session = new SessionAdapter(PassengerApp.context);
		session.set("name", mobile);
		session.set("password", "secret1");
		session.close();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		return follow(welcome, TabGroup.class);
	}
}
