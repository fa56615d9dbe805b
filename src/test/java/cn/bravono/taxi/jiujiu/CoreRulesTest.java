package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.SessionAdapter;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.util.AsyncUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class CoreRulesTest extends AppCase {

	@Test
	public void replyThatIsNotWholeIsRefused() throws Exception {
		byte[] body = "{\"error\":0,\"datas\":\"好\"}".getBytes("UTF-8");
		assertEquals("ok:好", loginAgainst(reply(0x21000000, body.length, body)));
		byte[] header = reply(0x21000000, body.length, new byte[0]);
		assertEquals("error:获取数据头错误", loginAgainst(Arrays.copyOf(header, 12)));
		assertEquals("error:获取数据头错误", loginAgainst(reply(0x22000000, body.length, body)));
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
		SessionAdapter again = new SessionAdapter(PassengerApp.context);
		assertEquals("13900000001", again.get("name"));
		assertEquals("secret1", again.get("password"));
		again.set("name", "13900000002");
		again.close();
		assertEquals("13900000002", session.get("name"));
	}

	@Test
	public void asyncErrorReachesErrorThenCompleteOnMainThread() throws Exception {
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
		assertEquals("[start@main, call@worker, error@main, complete@main]", events.toString());
		assertSame(failure, seen[0]);
	}

	private static String where() {
		return Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker";
	}

	private static byte[] reply(int magic, int length, byte[] body) {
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
