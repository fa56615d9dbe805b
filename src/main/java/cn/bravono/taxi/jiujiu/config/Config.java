/*
 * Global mutable settings: server address and ports, a TCP message id, runtime flags and a shared
 * Gson instance. The URL fields are built once from SERVER_IP and SERVER_PORT when the class
 * loads. Changing those two fields later does not change the URLs unless the URLs are reassigned
 * as well.
 */
package cn.bravono.taxi.jiujiu.config;

import com.google.gson.Gson;

/**
 * 程序配置：服务器地址、端口和各接口地址
 */
public class Config {
	// 服务器地址
	public static String SERVER_IP = "203.0.113.1";
	// web端口(网页、图片)
	public static int SERVER_PORT = 8080;
	// tcp端口(业务接口)
	public static int SERVER_TCP_PORT = 8090;
	// tcp消息号
	public static Integer MESSAGE_ID = 1;

	// 调试模式(可进入高级设置)
	public static boolean isDebug = false;
	// 正在升级
	public static boolean updating = false;
	// 验证码已失效
	public static boolean codeFail = false;

	/**
	 * A single Gson instance reused for JSON parsing across screens; Gson is thread-safe.
	 */
	public static Gson gson = new Gson();

	// 接口地址，与ConfigActivity.setHttpUrl的算法一致
	public static String MORE_WEB_SERVER = "http://" + SERVER_IP + ":" + SERVER_PORT + "/apps-web/";
	public static String CHECK_CREDITCARD_STATE_URL = "http://" + SERVER_IP + ":" + SERVER_PORT + "/rentalAccount/eposAccount/creditCard/bindCheck";
	/**
	 * The account and credit-card endpoints use fixed port 9080 instead of SERVER_PORT.
	 */
	public static String ACCOUNT_QUERY_URL = "http://" + SERVER_IP + ":9080/api/v1/account/query";

	public static String ACCOUNT_RECHARGE_URL = "http://" + SERVER_IP + ":9080/api/v1/account/recharge";
	public static String ACCOUNT_PAY_URL = "http://" + SERVER_IP + ":9080/api/v1/account/pay";

	public static String CREDIT_CARD_BANKS_URL = "http://" + SERVER_IP + ":9080/api/v1/eposAccount/creditCard/bank";
	public static String CREDIT_CARD_BIND_URL = "http://" + SERVER_IP + ":9080/api/v1/eposAccount/creditCard/bind";
}
