// Stand-in for the payment plug-in's MobileSecurePayHelper: there is no plug-in to install here; the stand-in MobileSecurePayer is always present.
package cn.com.bridera.alipay.util;

import android.app.Activity;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity context) {
	}

	/**
	 * The plug-in is the stand-in MobileSecurePayer, which is always there.
	 */
	public boolean detectMobile_sp() {
		return true;
	}
}
