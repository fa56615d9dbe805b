/*
 * Holds a log tag and the pay-plugin command sent to the server.
 */
package cn.com.bridera.upomppay.config;

public class UpompConfig {
	public static String tag = "Sys";

	//发送到服务器的交易请求命令
	public static String CMD_PAY_PLUGIN = "cmd_pay_plugin";
}
