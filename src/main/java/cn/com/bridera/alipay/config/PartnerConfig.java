package cn.com.bridera.alipay.config;

/**
 * 钱包支付信息配置
 */
public class PartnerConfig {
	// 支付宝公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
	
	
	// 客户端异步支付通知
	public static final String server_url = "https://msp.alipay.com/x.htm";
	
	// apk子包名
	public static final String ALIPAY_PLUGIN_NAME = "alipay_msp.apk";
	
}
