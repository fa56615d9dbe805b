// Stand-in for the payment plug-in's MobileSecurePayer: no payment service here, so every payment ends unpaid.
package cn.com.bridera.alipay.util;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public MobileSecurePayer() {
	}

	/**
	 * Takes the request and reports to the handler, as message "what", a result that is not a
	 * success (status 6001, nothing paid). Returns true: the request was taken and its result
	 * follows through the handler.
	 */
	public boolean pay(String requestStr, Handler callback, int what, Activity context) {
		String result = "resultStatus={6001};memo={支付服务不可用，未付款};result={}";
		callback.sendMessage(callback.obtainMessage(what, result));
		return true;
	}
}
