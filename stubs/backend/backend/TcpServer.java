/*
 * Stand-in for the TCP side of the app's backend (not part of the app): the server that
 * util.TcpClient connects to on port 8090. One request per connection: a 20-byte big-endian
 * header (int magic 0x21000000, long id, int msgId, int length, as common.HeadBean writes it)
 * followed by length bytes of UTF-8 JSON; the reply has the same header with the id and msgId
 * echoed and a JSON object body. The actions themselves are in Backend.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class TcpServer {
	static final int MAGIC = 0x21000000;
	private static final int MAX_BODY = 1 << 20;

	static ServerSocket bind() throws IOException {
		return new ServerSocket(Backend.TCP_PORT, 50, InetAddress.getByName(Backend.HOST));
	}

	static void serve(final ServerSocket server) {
		final ExecutorService workers = Executors.newCachedThreadPool(daemons("backend-tcp"));
		Thread acceptor = new Thread("backend-tcp-accept") {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						workers.execute(new Runnable() {
							public void run() {
								answer(socket);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void answer(Socket socket) {
		try {
			socket.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int magic = in.readInt();
			long id = in.readLong();
			int msgId = in.readInt();
			int length = in.readInt();
			if (magic != MAGIC || length < 0 || length > MAX_BODY) {
				return;
			}
			byte[] body = new byte[length];
			in.readFully(body);
			JsonObject reply;
			try {
				JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				reply = Backend.handle(request, socket.getLocalAddress().getHostAddress());
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = new JsonObject();
				reply.addProperty("error", 98);
				reply.addProperty("errormsg", "请求格式错误");
			}
			write(socket.getOutputStream(), id, msgId, reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void write(OutputStream os, long id, int msgId, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(MAGIC);
		out.writeLong(id);
		out.writeInt(msgId);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	/** Whether a backend of this kind already answers on the TCP port (asked with a version check). */
	static boolean answers() {
		Socket socket = null;
		try {
			socket = new Socket(Backend.HOST, Backend.TCP_PORT);
			socket.setSoTimeout(5000);
			write(socket.getOutputStream(), 1L, 1,
				"{\"target\":4,\"action\":\"versionAction\",\"method\":\"check\",\"version\":0,\"type\":1}"
					.getBytes(StandardCharsets.UTF_8));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (in.readInt() != MAGIC) {
				return false;
			}
			in.readLong();
			in.readInt();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().has("version");
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	static ThreadFactory daemons(final String name) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}
}
