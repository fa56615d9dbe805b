// Stand-in for the UnionPay plug-in's Star_Upomp_Pay: no payment service here; starting a payment does nothing and no result (so no success) ever comes back.
package cn.com.bridera.upomppay.pay;

import android.app.Activity;

public class Star_Upomp_Pay {

	public Star_Upomp_Pay() {
	}

	/**
	 * Starts nothing: there is no plug-in screen to open, so onActivityResult is never reached.
	 */
	public void start_upomp_pay(Activity context, String requestStr) {
	}
}
