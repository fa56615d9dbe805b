/*
 * Stand-in for the app's two HTTP servers (not part of the app):
 * - port 9080, the account and credit card service under /api/v1/ (account/query, account/recharge,
 *   account/pay, eposAccount/creditCard/bank, eposAccount/creditCard/bind) that the app POSTs form
 *   parameters to (UTF-8) and reads JSON from;
 * - port 8080, the web server: /rentalAccount/eposAccount/creditCard/bindCheck, the pages under
 *   /apps-web/ (a small placeholder page naming the page), the images the TCP replies point at
 *   (welcome background, car pictures) and /tracePic/trace/<orderNum>_app.png, as solid-colour
 *   PNGs made here, and the update download of the version check.
 * The answers themselves come from Backend.
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

class HttpServers {

	static HttpServer bind(int port) throws IOException {
		return HttpServer.create(new InetSocketAddress(Backend.HOST, port), 0);
	}

	static void serve(final HttpServer account, final HttpServer web) {
		account.setExecutor(Executors.newCachedThreadPool(TcpServer.daemons("backend-account")));
		account.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				JsonObject reply = Backend.account(exchange.getRequestURI().getPath(), form(exchange));
				if (reply == null) {
					send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		web.setExecutor(Executors.newCachedThreadPool(TcpServer.daemons("backend-web")));
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				web(exchange);
			}
		});
		// Started from a daemon thread: the servers' dispatcher threads inherit it, so a running
		// backend never keeps a test JVM alive.
		Thread starter = new Thread("backend-http-start") {
			public void run() {
				account.start();
				web.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void web(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/rentalAccount/eposAccount/creditCard/bindCheck")) {
			JsonObject reply = Backend.account(path, form(exchange));
			send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/apps-web/") && path.length() > "/apps-web/".length()) {
			String page = path.substring("/apps-web/".length()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + page + "</title></head>"
				+ "<body><h1>" + page + "</h1><p>页面 " + page + "</p></body></html>";
			send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(Backend.downloadPath())) {
			send(exchange, 200, "application/vnd.android.package-archive",
				"stand-in update package\n".getBytes(StandardCharsets.UTF_8));
		} else if (Backend.knownImage(path)) {
			boolean welcome = path.indexOf("welcome") >= 0;
			send(exchange, 200, "image/png", png(welcome ? 480 : 200, welcome ? 800 : 120, new Color(path.hashCode() & 0x7f7f7f)));
		} else {
			send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] png(int width, int height, Color color) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = color.getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The form parameters of the body (application/x-www-form-urlencoded, UTF-8) and of the query. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), form);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
		return form;
	}

	private static void parse(String encoded, Map<String, String> form) throws IOException {
		if (encoded == null || encoded.length() == 0) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
