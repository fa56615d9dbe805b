/*
 * Checks core client rules against loopback servers started inside each test: the TCP reply
 * framing seen by login, the session store, AsyncUtil's thread hand-off, TimerAlarm callbacks and
 * the update download over HTTP. Each one-shot server accepts a single connection on a free port,
 * answers fixed bytes and closes, and waitFor spins the main looper until a callback has reported.
 */
package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Environment;
import android.os.Looper;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Callback;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.common.TimerAlarm;
import cn.bravono.taxi.jiujiu.common.TimerAlarmCallback;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.util.AsyncUtil;
import cn.bravono.taxi.jiujiu.util.Util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class CoreRulesTest extends AppCase {

	@Test
	public void replyThatIsNotWholeIsRefused() throws Exception {
		// The good reply is a 20-byte header and a 25-byte UTF-8 body, 45 bytes in all; each later
		// case breaks one part of it.
		byte[] body = "{\"error\":0,\"datas\":\"好\"}".getBytes("UTF-8");
		assertEquals("ok:好", loginAgainst(reply(0x21000000, body.length, body)));
		byte[] header = reply(0x21000000, body.length, new byte[0]);
		// Twelve bytes end the header after its long, so the last two ints never arrive.
		assertEquals("error:获取数据头错误", loginAgainst(Arrays.copyOf(header, 12)));
		// Same framing with a different first int, which the client rejects as a bad header.
		assertEquals("error:获取数据头错误", loginAgainst(reply(0x22000000, body.length, body)));
		// The header promises 35 body bytes but the server closes after 25.
		assertEquals("error:获取数据内容错误", loginAgainst(reply(0x21000000, body.length + 10, body)));
	}

	@Test
	public void sessionValueOutlivesClose() throws Exception {
		SessionAdapter session = new SessionAdapter(PassengerApp.context);
		assertNull(session.get("name"));
		session.set("name", "13900000001");
		session.close();
		assertEquals("13900000001", session.get("name"));
		session.set("password", "secret1");
		session.close();
		// A fresh instance sees what the first one stored, and the last assertion shows a write
		// through it reaching the first one too.
		SessionAdapter again = new SessionAdapter(PassengerApp.context);
		assertEquals("13900000001", again.get("name"));
		assertEquals("secret1", again.get("password"));
		again.set("name", "13900000002");
		again.close();
		assertEquals("13900000002", session.get("name"));
	}

	@Test
	public void asyncErrorReachesErrorThenCompleteOnMainThread() throws Exception {
		// Synchronized because the worker thread and the main thread both append.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final IOException failure = new IOException("断开");
		final Throwable[] seen = new Throwable[1];
		AsyncUtil.goAsync(new Callable<String>() {
			public String call() throws Exception {
				events.add("call" + where());
				throw failure;
			}
		}, new LoadCallback<String>() {
			public void onStart() {
				events.add("start" + where());
			}

			public void handle(String s) {
				events.add("handle");
			}

			public void error(Throwable e) {
				seen[0] = e;
				events.add("error" + where());
			}

			public void complete() {
				events.add("complete" + where());
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.size() >= 4;
			}
		});
		// The test body runs on the main looper, so onStart is recorded there before the worker
		// starts; handle never appears, and the same exception object reaches error.
		assertEquals("[start@main, call@worker, error@main, complete@main]", events.toString());
		assertSame(failure, seen[0]);
	}

	@Test
	public void timerRunsEachDueCallbackOnceAndReportsItsFailure() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		TimerAlarm timer = TimerAlarm.getInstance(PassengerApp.self);
		// "a" lies before "b" in the timer's map, so the failing callback runs first.
		timer.registListener("a", recorder("a", false, true, events));
		// b succeeds while a and c throw, so six events means each got one outcome and one
		// complete.
		timer.registListener("b", recorder("b", false, false, events));
		timer.registListener("c", recorder("c", true, true, events));
		try {
			timer.performHandle();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return events.size() >= 6;
				}
			});
			// The clock has not moved: no interval has passed, so nothing runs or completes again.
			timer.performHandle();
			settle();
			// c handles on a separate thread, so its events interleave with a and b in any order
			// and the list is sorted before comparing.
			List<String> sorted = new ArrayList<String>(events);
			Collections.sort(sorted);
			assertEquals("[a:complete, a:error, b:complete, b:handle, c:complete, c:error]", sorted.toString());
		} finally {
			// Unregistering in finally keeps these listeners off the timer even when an assertion
			// fails.
			timer.unRegistListener("a");
			timer.unRegistListener("b");
			timer.unRegistListener("c");
		}
	}

	@Test
	public void updateDownloadTakesAReplyOfNoLengthAndRefusesAShortOne() throws Exception {
		// a phone without a memory card, with room in its own storage
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		String head = "HTTP/1.1 200 OK\r\nConnection: close\r\n";
		// The chunk size is hex 9, the 9 UTF-8 bytes of the three characters, followed by the
		// zero-size last chunk; no Content-Length is sent.
		assertEquals("ok:新版本", downloadFrom(head + "Transfer-Encoding: chunked\r\n\r\n9\r\n新版本\r\n0\r\n\r\n"));
		// Content-Length promises 100 bytes but only 9 arrive before the close, which must be
		// reported as a failure.
		assertEquals("error:下载升级包失败", downloadFrom(head + "Content-Length: 100\r\n\r\n新版本"));
	}

	/** A callback of the interval of 1 ms that notes each call it gets. */
	private static TimerAlarmCallback<Object> recorder(final String name, boolean newThread, final boolean fails,
			final List<String> events) {
		return new TimerAlarmCallback<Object>(1, newThread) {
			public void handle(Object param) {
				if (fails) {
					throw new IllegalStateException(name);
				}
				events.add(name + ":handle");
			}

			public void error(Throwable e) {
				events.add(name + ":error");
			}

			public void complete() {
				events.add(name + ":complete");
			}
		};
	}

	/** Downloads the update from a one-shot server answering this text; returns the file's text or the error. */
	private static String downloadFrom(final String answer) throws Exception {
		// Port 0 takes a free port, and a backlog of 1 is enough for the single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					// Reads request lines up to the blank line that ends the headers, so the
					// answer goes out only after the whole request was received.
					while (in.readLine().length() > 0) {
					}
					OutputStream out = socket.getOutputStream();
					out.write(answer.getBytes(StandardCharsets.UTF_8));
					out.flush();
					socket.close();
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		final String[] got = new String[1];
		Util.download(PassengerApp.context, "http://127.0.0.1:" + server.getLocalPort() + "/jiujiu.apk", "jiujiu.apk",
				new Callback<String>() {
					public void handle(String path) {
						try {
							// Success reports the downloaded file's contents, so the test compares
							// bytes rather than just the path.
							got[0] = "ok:" + new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
						} catch (IOException e) {
							got[0] = "unreadable:" + path;
						}
					}

					public void error(Throwable e) {
						got[0] = "error:" + e.getMessage();
					}
				}, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		return got[0];
	}

	private static String where() {
		return Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker";
	}

	private static byte[] reply(int magic, int length, byte[] body) {
		// Big-endian: int magic, long 1, int 1 and int length make 4+8+4+4 = 20 bytes, then the
		// body; length may differ from the body to fake a short reply.
		return ByteBuffer.allocate(20 + body.length).putInt(magic).putLong(1).putInt(1).putInt(length).put(body).array();
	}

	/** Logs in against a one-shot server that reads the request and answers these bytes; returns what the callback got. */
	private static String loginAgainst(final byte[] answer) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] head = new byte[20];
					in.readFully(head);
					// The request body's length is the int at offset 16, the same place reply puts
					// it, so the answer follows a complete request.
					in.readFully(new byte[ByteBuffer.wrap(head).getInt(16)]);
					OutputStream out = socket.getOutputStream();
					out.write(answer);
					out.flush();
					socket.close();
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Points the app's TCP calls at this one-shot server for the login below.
		Config.SERVER_TCP_PORT = server.getLocalPort();
		final String[] got = new String[1];
		PassengerApp.datas.login("13900000001", "secret1", new LoadCallback<String>() {
			public void handle(String s) {
				got[0] = "ok:" + s;
			}

			public void error(Throwable e) {
				got[0] = "error:" + e.getMessage();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		return got[0];
	}
}
