/*
 * A bank described by a display name and a code, both plain mutable strings with no checks on
 * their values.
 */
package cn.bravono.taxi.jiujiu.three.bean;

/**
 * 可绑定信用卡的银行
 */
public class Bank {
	private String bankName;
	private String bankCode;

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}
}
