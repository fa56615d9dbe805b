// Stand-in for the payment plug-in's ResultChecker: checks the signature of a payment result; the stand-in MobileSecurePayer's results carry none to refuse.
package cn.com.bridera.alipay.util;

public class ResultChecker {

	public ResultChecker(String content) {
	}

	/**
	 * 1 means the signature check failed; the results here come from the stand-in
	 * MobileSecurePayer itself, so they pass (0) and the caller reads their status.
	 */
	public int checkSign() {
		return 0;
	}
}
