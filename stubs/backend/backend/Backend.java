/*
 * Stand-in for the servers the app talks to (not part of the app): the TCP backend that
 * datas.DataSource reaches through util.TcpClient (port 8090), the account and credit card service
 * (HTTP, port 9080, /api/v1/...) and the web server with pages and images (HTTP, port 8080).
 * This file holds the state (users, verification codes, orders, coupons, cards, invoices) and
 * every action; TcpServer and HttpServers carry them over the wire. Reference data comes from
 * stubs/backend/data.json. It listens on 127.0.0.1 only.
 *
 * Billing: nothing here takes real money. Payments from the account succeed only when the
 * balance covers them, and only a test's own call (credit) puts money on an account.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Backend {
	public static final String HOST = "127.0.0.1";
	public static final int TCP_PORT = 8090;
	public static final int WEB_PORT = 8080;
	public static final int ACCOUNT_PORT = 9080;
	/** System property naming the data file; default stubs/backend/data.json under the working directory. */
	public static final String DATA_PROPERTY = "backend.data";
	/**
	 * Key under which the running instance publishes its test controls in System.getProperties(),
	 * so a copy of this class in another class loader of the same JVM reaches the same state.
	 */
	private static final String CONTROL = "backend.control";
	private static final String ORDER_PREFIX = "2014";
	private static final int PAGE_SIZE = 10;

	private static final Gson gson = new Gson();
	private static final SecureRandom random = new SecureRandom();
	private static boolean started;

	static JsonObject data;
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
	private static long nextUserId = 1;
	private static long nextOrderId = 1001;
	private static long nextCouponId = 1;
	private static long nextRechargeId = 1;
	private static int newestVersion;

	static class User {
		long id;
		String mobile;
		String password;
		String nikeName;
		String email;
		String sex;
		int balance;
		String bankNum;
		String creditCardNum;
		Integer invoiceContent;
		String invoiceTitle;
		String mailAdd;
		List<Coupon> coupons = new ArrayList<Coupon>();
	}

	static class Coupon {
		long id;
		String name;
		int amount;
		boolean used;
	}

	/** Serialized with Gson under the field names two.bean.BookBean reads. */
	static class Order {
		transient long orderId;
		transient int couponAmount;
		Long id;
		Long orderNum;
		Integer state;
		Integer isPay;
		Long useId;
		String useName;
		Long useTime;
		Long endTime;
		Long createTime;
		Long updateTime;
		Long taximodelsId;
		String taximodelsName;
		Integer price;
		Integer paid;
		String fltNum;
		String useAddr;
		String useAddrBz;
		String endAddr;
		String linkManMobile;
		String linkManName;
		String passengerName;
		String passengerPhone;
		Long useCityId;
		String useCityCode;
		Long enterpriseId;
		String flagFall;
		String excessMileagePrice;
		String excessTimePrice;
		String packagesKM;
		String packagesTime;
		Long customerCouponId;
		String couponName;
		String invoiceTitle;
		String mailAdd;
		Integer satisfaction;
		String evaluateContent;
		String driverName;
		String driverMobile;
		String carNumber;
		int totalFee;
		int needPay;
		int excessTimeFee;
		int excessMileageFee;
		int highCost;
		int parkingFee;
		int nightFee;
		String surchage;
	}

	/**
	 * Starts the TCP server and both HTTP servers on 127.0.0.1. A second call does nothing; so
	 * does a call while another copy of this backend (another class loader or process) already
	 * serves the ports.
	 */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		if (System.getProperties().get(CONTROL) != null) {
			started = true;
			return;
		}
		data = load();
		newestVersion = data.getAsJsonObject("version").get("version").getAsInt();
		ServerSocket tcp = null;
		HttpServer account = null;
		HttpServer web = null;
		try {
			tcp = TcpServer.bind();
			account = HttpServers.bind(ACCOUNT_PORT);
			web = HttpServers.bind(WEB_PORT);
		} catch (BindException e) {
			if (tcp != null) {
				tcp.close();
			}
			if (account != null) {
				account.stop(0);
			}
			if (TcpServer.answers()) {
				System.out.println("[backend] already running on " + HOST);
				started = true;
				return;
			}
			throw e;
		}
		TcpServer.serve(tcp);
		HttpServers.serve(account, web);
		System.getProperties().put(CONTROL, new Function<Object[], Object>() {
			public Object apply(Object[] args) {
				return control(args);
			}
		});
		started = true;
		System.out.println("[backend] listening on " + HOST + ": tcp " + TCP_PORT + ", account http " + ACCOUNT_PORT
			+ ", web http " + WEB_PORT);
	}

	public static void main(String[] args) throws Exception {
		start();
		// Another process already serves the ports: nothing to keep alive here.
		while (System.getProperties().get(CONTROL) != null) {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	// ======= controls for tests (they reach the running instance, whichever class loader holds it)

	/** The last verification code made for the mobile; type 1 registration, 2 password reset (as DataSource.getCode). */
	public static String code(String mobile, int type) {
		return (String) call("code", mobile, type);
	}

	/** Puts money on the mobile's account (a recharge the payment service would confirm); returns the new balance. */
	public static int credit(String mobile, int amount) {
		return (Integer) call("credit", mobile, amount);
	}

	/**
	 * Moves the order with this order number to a state, as dispatch and driver do: 2, 3, 9, 10 and
	 * 4 assign a driver, 4 ends the service. Returns false for an unknown order.
	 */
	public static boolean setOrderState(long orderNum, int state) {
		return (Boolean) call("state", orderNum, state);
	}

	/** Publishes a new app version for the version check. */
	public static void setNewestVersion(int version) {
		call("version", version);
	}

	@SuppressWarnings("unchecked")
	private static Object call(Object... args) {
		Object control = System.getProperties().get(CONTROL);
		if (control == null) {
			throw new IllegalStateException("the backend is not running in this JVM; call Backend.start() first");
		}
		return ((Function<Object[], Object>) control).apply(args);
	}

	private static synchronized Object control(Object[] args) {
		String what = (String) args[0];
		if ("code".equals(what)) {
			return codes.get(args[1] + ":" + args[2]);
		} else if ("credit".equals(what)) {
			User user = users.get(args[1]);
			if (user == null) {
				throw new IllegalArgumentException("no user with mobile " + args[1]);
			}
			user.balance += ((Integer) args[2]).intValue();
			return user.balance;
		} else if ("state".equals(what)) {
			Order order = orderByNum(((Long) args[1]).longValue());
			if (order == null) {
				return false;
			}
			moveTo(order, ((Integer) args[2]).intValue());
			return true;
		} else if ("version".equals(what)) {
			newestVersion = ((Integer) args[1]).intValue();
			return null;
		}
		throw new IllegalArgumentException(what);
	}

	private static JsonObject load() throws IOException {
		File file = new File(System.getProperty(DATA_PROPERTY, "stubs/backend/data.json"));
		if (!file.isFile()) {
			throw new IOException("backend data file not found: " + file.getAbsolutePath()
				+ " (run from the project root or set -D" + DATA_PROPERTY + "=path)");
		}
		return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
			.getAsJsonObject();
	}

	// ======= TCP actions

	/**
	 * Answers one request of the TCP protocol; host is the address the client reached, used for
	 * the download link of the version check.
	 */
	static synchronized JsonObject handle(JsonObject req, String host) {
		String opc = str(req, "opc");
		if (opc == null) {
			if ("versionAction".equals(str(req, "action")) && "check".equals(str(req, "method"))) {
				JsonObject v = data.getAsJsonObject("version");
				JsonObject r = new JsonObject();
				r.addProperty("error", 0);
				r.addProperty("version", newestVersion);
				r.addProperty("force", v.get("force").getAsBoolean());
				r.addProperty("mark", v.get("mark").getAsString());
				r.addProperty("path", "http://" + host + ":" + WEB_PORT + v.get("file").getAsString());
				return r;
			}
			return fail(99, "未知请求");
		}
		if ("CUSTOMER:IMAGE".equals(opc)) {
			JsonArray list = new JsonArray();
			for (JsonElement url : data.getAsJsonArray("welcomeImages")) {
				JsonObject image = new JsonObject();
				image.add("url", url);
				list.add(image);
			}
			return ok(list);
		} else if ("CUSTOMER:CITY".equals(opc)) {
			return ok(data.getAsJsonArray("cities"));
		} else if ("CUSTOMER:AIRPORT".equals(opc)) {
			return ok(byCity("airports", city(num(req, "cityId"), num(req, "cityCode"))));
		} else if ("CUSTOMER:CIRCUM".equals(opc)) {
			return ok(byCity("sights", city(num(req, "cityId"), num(req, "cityAdminCode"))));
		} else if ("CUSTOMER:CLASSIFY".equals(opc)) {
			return carModels(req);
		} else if ("CUSTOMER:TODAYFLIGHT".equals(opc)) {
			return todayFlight(req);
		} else if ("CUSTOMER:PERSONALINFO".equals(opc)) {
			User user = users.get(str(req, "mobile"));
			if (user == null) {
				return fail(1, "用户不存在");
			}
			JsonObject info = new JsonObject();
			info.addProperty("id", user.id);
			info.addProperty("mobile", user.mobile);
			info.addProperty("nikeName", user.nikeName);
			info.addProperty("name", user.nikeName);
			info.addProperty("email", user.email);
			info.addProperty("sex", user.sex);
			info.addProperty("creditCardBind", user.creditCardNum == null ? 0 : 1);
			return ok(info);
		} else if ("CUSTOMER:LOGIN".equals(opc)) {
			User user = users.get(str(req, "mobile"));
			if (user == null) {
				return fail(1, "该手机号尚未注册");
			}
			if (!user.password.equals(str(req, "password"))) {
				return fail(2, "密码错误");
			}
			return ok("登录成功");
		} else if ("CUSTOMER:MOBILE".equals(opc)) {
			if (users.containsKey(str(req, "mobile"))) {
				return fail(1, "该手机号已注册");
			}
			return ok("该手机号可以注册");
		} else if ("CUSTOMER:REGISTCODE".equals(opc)) {
			if (users.containsKey(str(req, "mobile"))) {
				return fail(1, "该手机号已注册");
			}
			return sendCode(str(req, "mobile"), 1);
		} else if ("CUSTOMER:RESETCODE".equals(opc)) {
			if (!users.containsKey(str(req, "mobile"))) {
				return fail(1, "该手机号尚未注册");
			}
			return sendCode(str(req, "mobile"), 2);
		} else if ("CUSTOMER:REGISTER".equals(opc)) {
			return register(req);
		} else if ("CUSTOMER:RESET".equals(opc)) {
			String mobile = str(req, "mobile");
			User user = users.get(mobile);
			if (user == null) {
				return fail(1, "该手机号尚未注册");
			}
			if (!checkCode(mobile, 2, str(req, "securityCode"))) {
				return fail(2, "验证码错误");
			}
			user.password = str(req, "password");
			return ok("密码重置成功，请用新密码登录");
		} else if ("CUSTOMER:ADDORDER".equals(opc)) {
			return addOrder(req);
		} else if ("CUSTOMER:ISSAVE".equals(opc)) {
			Order order = orders.get(num(req, "orderId"));
			if (order == null) {
				return fail(9, "订单不存在");
			}
			JsonObject r = payFromBalance(order, "下单成功，已从账户余额支付", "下单成功，账户余额不足，请支付");
			if (r.get("error").getAsInt() != 0) {
				JsonObject amounts = r.remove("datas").getAsJsonObject();
				for (String key : new String[] { "accountMoney", "couponAmount", "needRecharge", "needPay" }) {
					r.add(key, amounts.get(key));
				}
				r.addProperty("orderId", order.orderId);
			}
			return r;
		} else if ("CUSTOMER:ORDERS".equals(opc)) {
			return orderList(req);
		} else if ("CUSTOMER:CANCELORDER".equals(opc)) {
			Order order = orderByNum(num(req, "orderNum"));
			if (order == null) {
				return fail(9, "订单不存在");
			}
			int state = order.state.intValue();
			if (state != 0 && state != 1 && state != 2 && state != 3 && state != 9 && state != 11) {
				return fail(1, "该订单当前不能取消");
			}
			User user = users.get(order.linkManMobile);
			if (order.paid != null && order.paid.intValue() > 0 && user != null) {
				user.balance += order.paid.intValue();
				order.paid = 0;
			}
			Coupon coupon = coupon(user, order.customerCouponId);
			if (coupon != null) {
				coupon.used = false;
			}
			order.state = 5;
			order.updateTime = System.currentTimeMillis();
			return ok("订单已取消");
		} else if ("CUSTOMER:SERVICEEVALUATE".equals(opc)) {
			Order order = orderByNum(num(req, "orderNum"));
			if (order == null) {
				return fail(9, "订单不存在");
			}
			if (order.state.intValue() != 4) {
				return fail(1, "服务尚未结束，不能评价");
			}
			if (order.satisfaction != null) {
				return fail(2, "该订单已评价");
			}
			order.satisfaction = (int) num(req, "satisfaction");
			order.evaluateContent = str(req, "evaluateContent");
			order.updateTime = System.currentTimeMillis();
			return ok("评价成功，感谢您的评价");
		} else if ("CUSTOMER:INVOICE".equals(opc)) {
			User user = users.get(str(req, "mobile"));
			if (user == null) {
				return fail(1, "用户不存在");
			}
			user.invoiceContent = (int) num(req, "invoiceContent");
			user.invoiceTitle = str(req, "invoiceTitle");
			user.mailAdd = str(req, "mailAdd");
			return ok("发票信息保存成功");
		} else if ("ORDER:TRACE".equals(opc)) {
			if (orderByNum(num(req, "orderNum")) == null) {
				return fail(9, "订单不存在");
			}
			JsonObject r = new JsonObject();
			r.addProperty("error", 0);
			return r;
		} else if ("CUSTOMER:CREDITCARDSAVE".equals(opc)) {
			Order order = orders.get(num(req, "orderId"));
			if (order == null) {
				return fail(9, "订单不存在");
			}
			User user = users.get(order.linkManMobile);
			JsonObject r = new JsonObject();
			if (user == null || user.creditCardNum == null) {
				r.addProperty("error", 0);
				r.addProperty("bind", 0);
				r.addProperty("errormsg", "信用卡未绑定");
			} else if (order.isPay.intValue() == 1) {
				r.addProperty("error", 0);
				r.addProperty("bind", 1);
				r.addProperty("errormsg", "订单已支付");
			} else {
				// No card network stands behind this backend, so a card charge is always declined.
				r.addProperty("error", 1);
				r.addProperty("bind", 1);
				r.addProperty("errormsg", "信用卡扣款失败，订单未支付");
			}
			return r;
		} else if ("CUSTOMER:COUPONS".equals(opc)) {
			User user = users.get(str(req, "customerPhone"));
			if (user == null) {
				user = userById(num(req, "customerId"));
			}
			if (user == null) {
				return fail(1, "用户不存在");
			}
			JsonArray list = new JsonArray();
			for (Coupon coupon : user.coupons) {
				if (!coupon.used) {
					JsonObject c = new JsonObject();
					c.addProperty("customerCouponId", coupon.id);
					c.addProperty("name", coupon.name);
					list.add(c);
				}
			}
			return ok(list);
		} else if ("COMPANY:COUPON:MONEY".equals(opc)) {
			User user = userById(num(req, "customerId"));
			if (user == null) {
				return fail(1, "用户不存在");
			}
			int sum = 0;
			for (Coupon coupon : user.coupons) {
				if (!coupon.used) {
					sum += coupon.amount;
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("error", 0);
			r.addProperty("datas", sum);
			return r;
		}
		return fail(99, "未知操作: " + opc);
	}

	private static JsonObject sendCode(String mobile, int type) {
		if (mobile == null || mobile.length() == 0) {
			return fail(2, "请输入手机号");
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(mobile + ":" + type, code);
		// Printed in place of the SMS; the text starts with the code as the app's SMS receiver expects.
		System.out.println("[backend] SMS to " + mobile + ": " + code + (type == 1 ? " 是您的注册验证码" : " 是您的密码重置验证码"));
		return ok("验证码已发送，请注意查收短信");
	}

	private static boolean checkCode(String mobile, int type, String code) {
		String key = mobile + ":" + type;
		if (code == null || !code.equals(codes.get(key))) {
			return false;
		}
		codes.remove(key);
		return true;
	}

	private static JsonObject register(JsonObject req) {
		String mobile = str(req, "mobile");
		if (users.containsKey(mobile)) {
			return fail(1, "该手机号已注册");
		}
		if (!checkCode(mobile, 1, str(req, "securityCode"))) {
			return fail(2, "验证码错误");
		}
		User user = new User();
		user.id = nextUserId++;
		user.mobile = mobile;
		user.password = str(req, "password");
		user.nikeName = str(req, "nikeName");
		user.email = str(req, "email");
		user.sex = str(req, "sex");
		// Every new customer gets the welcome coupons of the data file.
		for (JsonElement e : data.getAsJsonArray("coupons")) {
			Coupon coupon = new Coupon();
			coupon.id = nextCouponId++;
			coupon.name = e.getAsJsonObject().get("name").getAsString();
			coupon.amount = e.getAsJsonObject().get("amount").getAsInt();
			user.coupons.add(coupon);
		}
		users.put(mobile, user);
		return ok("注册成功");
	}

	private static JsonObject carModels(JsonObject req) {
		JsonObject city = city(num(req, "cityId"), 0);
		JsonArray all = new JsonArray();
		if (city != null && city.get("isRun").getAsInt() == 1) {
			long useId = num(req, "useId");
			// Sight trips are ordered under the sight's id; they take the prices of use 5.
			String use = useId >= 1 && useId <= 4 ? String.valueOf(useId) : "5";
			for (JsonElement e : data.getAsJsonArray("cars")) {
				JsonObject car = e.getAsJsonObject();
				if (!car.getAsJsonArray("cityIds").contains(city.get("id"))) {
					continue;
				}
				JsonObject prices = car.getAsJsonObject("uses").getAsJsonObject(use);
				JsonObject bean = new JsonObject();
				bean.add("id", car.get("id"));
				bean.add("name", car.get("name"));
				bean.add("desc", car.get("desc"));
				bean.add("flagFall", prices.get("flagFall"));
				bean.add("excessMileagePrice", car.get("excessMileagePrice"));
				bean.add("excessTimePrice", car.get("excessTimePrice"));
				bean.add("deadheadPrice", car.get("deadheadPrice"));
				bean.add("packagesKM", prices.get("packagesKM"));
				bean.add("packagesTime", prices.get("packagesTime"));
				bean.add("cityId", city.get("id"));
				bean.add("cityCode", city.get("adminCode"));
				bean.addProperty("companyId", 2);
				bean.add("url", car.get("url"));
				all.add(bean);
			}
		}
		int pageNo = (int) Math.max(1, num(req, "pageNo"));
		JsonArray page = new JsonArray();
		for (int i = (pageNo - 1) * PAGE_SIZE; i < all.size() && i < pageNo * PAGE_SIZE; i++) {
			page.add(all.get(i));
		}
		JsonObject datas = new JsonObject();
		datas.add("result", page);
		return ok(datas);
	}

	private static JsonObject todayFlight(JsonObject req) {
		String fltNum = str(req, "fltNum");
		long day = num(req, "staFlyTime");
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(day == 0 ? System.currentTimeMillis() : day));
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("flights")) {
			JsonObject flight = e.getAsJsonObject();
			if (fltNum != null && flight.get("fightNO").getAsString().equalsIgnoreCase(fltNum.trim())) {
				JsonObject bean = new JsonObject();
				bean.add("fightNO", flight.get("fightNO"));
				bean.addProperty("planStaTime", date + " " + flight.get("dep").getAsString());
				bean.addProperty("planEndTime", date + " " + flight.get("arr").getAsString());
				bean.addProperty("state", "计划");
				bean.add("startAdd", flight.get("startAdd"));
				bean.add("endAdd", flight.get("endAdd"));
				bean.addProperty("realityStaTime", "");
				bean.addProperty("realityEndTime", "");
				bean.add("succeRate", flight.get("succeRate"));
				list.add(bean);
			}
		}
		return ok(list);
	}

	private static JsonObject addOrder(JsonObject req) {
		User user = users.get(str(req, "linkManMobile"));
		if (user == null) {
			return fail(1, "用户不存在，请重新登录");
		}
		JsonObject car = null;
		for (JsonElement e : data.getAsJsonArray("cars")) {
			if (e.getAsJsonObject().get("id").getAsLong() == num(req, "taximodelsId")) {
				car = e.getAsJsonObject();
			}
		}
		if (car == null) {
			return fail(3, "车型不存在");
		}
		int price;
		try {
			price = (int) Double.parseDouble(str(req, "price"));
		} catch (Exception e) {
			price = -1;
		}
		if (num(req, "useTimeLong") == 0 || isEmpty(str(req, "useAddr")) || price < 0) {
			return fail(2, "订单信息不完整");
		}
		long useId = num(req, "useId");
		String use = useId >= 1 && useId <= 4 ? String.valueOf(useId) : "5";
		JsonObject prices = car.getAsJsonObject("uses").getAsJsonObject(use);
		Order order = new Order();
		long couponId = num(req, "customerCouponId");
		if (couponId != 0) {
			Coupon coupon = coupon(user, couponId);
			if (coupon == null || coupon.used) {
				return fail(4, "优惠券不可用");
			}
			coupon.used = true;
			order.customerCouponId = coupon.id;
			order.couponName = coupon.name;
			order.couponAmount = coupon.amount;
		}
		long now = System.currentTimeMillis();
		order.orderId = nextOrderId++;
		order.orderNum = Long.valueOf(ORDER_PREFIX + order.orderId);
		order.id = order.orderNum;
		order.state = 0;
		order.isPay = 0;
		order.useId = useId;
		order.useName = str(req, "useName");
		order.useTime = num(req, "useTimeLong");
		order.createTime = now;
		order.updateTime = now;
		order.taximodelsId = num(req, "taximodelsId");
		order.taximodelsName = str(req, "taximodelsName");
		order.price = price;
		order.fltNum = str(req, "fltNum");
		order.useAddr = str(req, "useAddr");
		order.useAddrBz = str(req, "useAddrBz");
		order.endAddr = str(req, "endAddr");
		order.linkManMobile = user.mobile;
		order.linkManName = str(req, "linkManName");
		order.passengerName = str(req, "passengerName");
		order.passengerPhone = str(req, "passengerPhone");
		order.useCityId = num(req, "useCityId");
		order.useCityCode = str(req, "useCityCode");
		order.enterpriseId = 2L;
		order.flagFall = prices.get("flagFall").getAsString();
		order.excessMileagePrice = car.get("excessMileagePrice").getAsString();
		order.excessTimePrice = car.get("excessTimePrice").getAsString();
		order.packagesKM = prices.get("packagesKM").getAsString();
		order.packagesTime = prices.get("packagesTime").getAsString();
		order.surchage = "0";
		orders.put(order.orderId, order);
		JsonObject r = ok("订单已提交");
		r.addProperty("orderId", order.orderId);
		return r;
	}

	private static JsonObject orderList(JsonObject req) {
		String mobile = str(req, "mobile");
		if (isEmpty(mobile)) {
			return fail(1, "请先登录");
		}
		String tag = str(req, "tag");
		List<Order> list = new ArrayList<Order>();
		for (Order order : orders.values()) {
			if (!mobile.equals(order.linkManMobile)) {
				continue;
			}
			int state = order.state.intValue();
			// Finished orders (4) are history: only the history list offers their evaluation and track picture.
			boolean current = state == 0 || state == 1 || state == 2 || state == 3 || state == 9 || state == 10
				|| state == 11;
			if (tag == null || ("1".equals(tag) && current) || ("2".equals(tag) && !current)) {
				list.add(order);
			}
		}
		Collections.sort(list, new Comparator<Order>() {
			public int compare(Order a, Order b) {
				int c = Long.compare(b.createTime.longValue(), a.createTime.longValue());
				return c != 0 ? c : Long.compare(b.orderId, a.orderId);
			}
		});
		JsonArray array = new JsonArray();
		if (tag == null) {
			for (Order order : list) {
				array.add(json(order));
			}
			return ok(array);
		}
		int pageNo = (int) Math.max(1, num(req, "pageNo"));
		for (int i = (pageNo - 1) * PAGE_SIZE; i < list.size() && i < pageNo * PAGE_SIZE; i++) {
			array.add(json(list.get(i)));
		}
		JsonObject datas = new JsonObject();
		datas.add("result", array);
		return ok(datas);
	}

	private static JsonObject json(Order order) {
		User user = users.get(order.linkManMobile);
		if (user != null) {
			order.invoiceTitle = user.invoiceTitle;
			order.mailAdd = user.mailAdd;
		}
		return gson.toJsonTree(order).getAsJsonObject();
	}

	private static void moveTo(Order order, int state) {
		if (state == 2 || state == 3 || state == 4 || state == 9 || state == 10) {
			if (order.driverName == null) {
				JsonArray drivers = data.getAsJsonArray("drivers");
				JsonObject driver = drivers.get((int) (order.orderId % drivers.size())).getAsJsonObject();
				order.driverName = driver.get("driverName").getAsString();
				order.driverMobile = driver.get("driverMobile").getAsString();
				order.carNumber = driver.get("carNumber").getAsString();
			}
		}
		if (state == 4) {
			order.endTime = System.currentTimeMillis();
			order.totalFee = order.price.intValue();
			order.needPay = Math.max(0, order.price.intValue() - order.couponAmount);
		}
		order.state = state;
		order.updateTime = System.currentTimeMillis();
	}

	// ======= account and card service (HTTP)

	/**
	 * Pays the order from the customer's balance when it covers the price less the coupon. The
	 * refusal carries the amounts in datas (accountMoney, couponAmount, needRecharge, needPay, money).
	 */
	private static JsonObject payFromBalance(Order order, String paidMessage, String unpaidMessage) {
		if (order.isPay.intValue() == 1) {
			return ok("订单已支付");
		}
		User user = users.get(order.linkManMobile);
		int need = Math.max(0, order.price.intValue() - order.couponAmount);
		int balance = user == null ? 0 : user.balance;
		if (user != null && balance >= need) {
			user.balance -= need;
			order.paid = need;
			order.isPay = 1;
			order.state = 1;
			order.updateTime = System.currentTimeMillis();
			return ok(paidMessage + need + "元");
		}
		JsonObject amounts = new JsonObject();
		amounts.addProperty("accountMoney", balance);
		amounts.addProperty("couponAmount", order.couponAmount);
		amounts.addProperty("needRecharge", need - balance);
		amounts.addProperty("needPay", need);
		amounts.addProperty("money", need - balance);
		JsonObject r = fail(1, unpaidMessage);
		r.add("datas", amounts);
		return r;
	}

	static synchronized JsonObject account(String path, Map<String, String> form) {
		if (path.equals("/api/v1/account/query")) {
			User user = users.get(form.get("userId"));
			if (user == null) {
				return fail(1, "账户不存在");
			}
			JsonObject r = new JsonObject();
			r.addProperty("error", 0);
			r.addProperty("curMoney", String.valueOf(user.balance));
			return r;
		} else if (path.equals("/api/v1/account/recharge")) {
			User user = users.get(form.get("userId"));
			if (user == null) {
				return fail(1, "账户不存在");
			}
			int money = 0;
			try {
				money = (int) Double.parseDouble(form.get("money"));
			} catch (Exception e) {
				// An amount that can't be read is refused below, like one of 0 or less.
			}
			if (money <= 0) {
				return fail(2, "充值金额无效");
			}
			String rechargeId = "R" + (nextRechargeId++);
			JsonObject datas = new JsonObject();
			datas.addProperty("rechargeId", rechargeId);
			datas.addProperty("requestStr", "out_trade_no=\"" + rechargeId + "\"&subject=\"账户充值\"&body=\"" + user.mobile
				+ "\"&total_fee=\"" + money + "\"");
			JsonObject r = ok("充值订单已创建");
			r.add("datas", datas);
			return r;
		} else if (path.equals("/api/v1/account/pay")) {
			Order order = null;
			try {
				order = orders.get(Long.valueOf(form.get("orderNum")));
			} catch (Exception e) {
			}
			if (order == null) {
				return fail(9, "订单不存在");
			}
			return payFromBalance(order, "支付成功，已从账户余额支付", "账户余额不足，请充值后支付");
		} else if (path.equals("/api/v1/eposAccount/creditCard/bank")) {
			return ok(data.getAsJsonArray("banks"));
		} else if (path.equals("/api/v1/eposAccount/creditCard/bind")) {
			User user = users.get(form.get("customerMobile"));
			if (user == null) {
				return fail(1, "用户不存在");
			}
			boolean bank = false;
			for (JsonElement e : data.getAsJsonArray("banks")) {
				bank |= e.getAsJsonObject().get("bankNum").getAsString().equals(form.get("bankNum"));
			}
			String cardNum = form.get("creditCardNum");
			String cvv = form.get("cvv");
			if (!bank || cardNum == null || !cardNum.matches("\\d{16}") || cvv == null || !cvv.matches("\\d{3}")
				|| isEmpty(form.get("expireMonth")) || isEmpty(form.get("expireYear")) || isEmpty(form.get("customerName"))) {
				return fail(2, "信用卡信息有误");
			}
			user.bankNum = form.get("bankNum");
			user.creditCardNum = cardNum;
			JsonObject r = new JsonObject();
			r.addProperty("error", 0);
			r.addProperty("datas", "绑定成功");
			return r;
		} else if (path.equals("/rentalAccount/eposAccount/creditCard/bindCheck")) {
			User user = userById(num(form.get("customerId")));
			if (user == null) {
				return fail(1, "用户不存在");
			}
			JsonObject r = new JsonObject();
			r.addProperty("error", 0);
			r.addProperty("bind", user.creditCardNum == null ? 0 : 1);
			return r;
		}
		return null;
	}

	/** Whether an image path is one the replies hand out (welcome, cars, track of a known order). */
	static synchronized boolean knownImage(String path) {
		for (JsonElement e : data.getAsJsonArray("welcomeImages")) {
			if (e.getAsString().equals(path)) {
				return true;
			}
		}
		for (JsonElement e : data.getAsJsonArray("cars")) {
			if (e.getAsJsonObject().get("url").getAsString().equals(path)) {
				return true;
			}
		}
		if (path.startsWith("/tracePic/trace/") && path.endsWith("_app.png")) {
			String num = path.substring("/tracePic/trace/".length(), path.length() - "_app.png".length());
			return num.matches("\\d{1,18}") && orderByNum(Long.parseLong(num)) != null;
		}
		return false;
	}

	static String downloadPath() {
		return data.getAsJsonObject("version").get("file").getAsString();
	}

	// ======= helpers

	private static JsonObject ok(String message) {
		JsonObject r = new JsonObject();
		r.addProperty("error", 0);
		r.addProperty("errormsg", message);
		return r;
	}

	private static JsonObject ok(JsonElement datas) {
		JsonObject r = new JsonObject();
		r.addProperty("error", 0);
		r.add("datas", datas);
		return r;
	}

	private static JsonObject fail(int error, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("error", error);
		r.addProperty("errormsg", message);
		return r;
	}

	private static JsonObject city(long id, long adminCode) {
		for (JsonElement e : data.getAsJsonArray("cities")) {
			JsonObject city = e.getAsJsonObject();
			if (city.get("id").getAsLong() == id || (adminCode != 0 && city.get("adminCode").getAsLong() == adminCode)) {
				return city;
			}
		}
		return null;
	}

	private static JsonArray byCity(String table, JsonObject city) {
		JsonArray list = new JsonArray();
		if (city != null) {
			for (JsonElement e : data.getAsJsonArray(table)) {
				if (e.getAsJsonObject().get("cityId").equals(city.get("id"))) {
					list.add(e);
				}
			}
		}
		return list;
	}

	private static User userById(long id) {
		for (User user : users.values()) {
			if (user.id == id) {
				return user;
			}
		}
		return null;
	}

	private static Order orderByNum(long orderNum) {
		for (Order order : orders.values()) {
			if (order.orderNum.longValue() == orderNum) {
				return order;
			}
		}
		return null;
	}

	private static Coupon coupon(User user, Long id) {
		if (user != null && id != null) {
			for (Coupon coupon : user.coupons) {
				if (coupon.id == id.longValue()) {
					return coupon;
				}
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static long num(JsonObject o, String key) {
		return num(str(o, key));
	}

	private static long num(String s) {
		if (isEmpty(s)) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
