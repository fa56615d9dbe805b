/*
 * A checked exception that carries a message and an integer error code. The two-argument form
 * parses the code from a string, and a non-numeric code throws NumberFormatException.
 */
package cn.bravono.taxi.jiujiu.common;

public class ETException extends Exception {

	public String errorMsg;
	public int errorCode;

	public ETException(String msg) {
		super(msg);
		errorMsg = msg;
	}

	public ETException(String msg, String code) {
		super(msg);
		this.errorMsg = msg;
		this.errorCode = Integer.parseInt(code);
	}

}
