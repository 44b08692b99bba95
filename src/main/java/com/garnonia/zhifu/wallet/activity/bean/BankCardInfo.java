/*
 * Holds one bank card's identifiers and bank details. They are filled either through setters or
 * from a JSON object by the package-private constructor, and logInfo can dump every field to the
 * debug log. Fields parsed from a non-null JSON object are never null, because a missing or
 * JSON-null key becomes an empty string.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * 银行卡信息
 */

public class BankCardInfo implements Serializable {

	private static final long serialVersionUID = 1423906432331553826L;

	private String bankCardId;// 银行卡id
	private String bankCardNum;// 卡号
	private String bankCardType;// 银行卡类型[卡种性质]
	private String bankId;// 银行id
	private String bankMark;// 银行卡标识
	private String bankName;// 银行名称

	public BankCardInfo() {
	}

	/**
	 * Only code in this package can build a card from JSON. A null object leaves all six fields
	 * null, unlike a missing key, which yields "". optString turns a number or boolean value into
	 * its text, so a numeric bankCardId still arrives as a string.
	 */
	BankCardInfo(JSONObject bankCard) throws JSONException {
		if (bankCard != null) {
			bankCardId = (bankCard.isNull("bankCardId")) ? "" : bankCard.optString("bankCardId");
			bankCardNum = (bankCard.isNull("bankCardNum")) ? "" : bankCard.optString("bankCardNum");
			bankCardType = (bankCard.isNull("bankCardType")) ? "" : bankCard.optString("bankCardType");
			bankId = (bankCard.isNull("bankId")) ? "" : bankCard.optString("bankId");
			bankMark = (bankCard.isNull("bankMark")) ? "" : bankCard.optString("bankMark");
			bankName = (bankCard.isNull("bankName")) ? "" : bankCard.optString("bankName");
		}
	}

	public String getBankName() {
		return bankName;
	}

	public String getBankCardNum() {
		return bankCardNum;
	}

	public String getBankMark() {
		return bankMark;
	}

	public String getBankCardId() {
		return bankCardId;
	}

	public String getBankCardType() {
		return bankCardType;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setBankMark(String bankMark) {
		this.bankMark = bankMark;
	}

	public void setBankCardId(String bankCardId) {
		this.bankCardId = bankCardId;
	}

	public void setBankCardType(String bankCardType) {
		this.bankCardType = bankCardType;
	}

	public void setBankCardNum(String bankCardNum) {
		this.bankCardNum = bankCardNum;
	}

	public void logInfo() {
		// Writes all six fields, including the stored card number, as one debug line in
		// declaration order.
		WalletLogger.logDebug("BankCardInfo" + " bankCardId:" + bankCardId + ",bankCardNum:" + bankCardNum
				+ ",bankCardType:" + bankCardType + ",bankId:" + bankId + ",bankMark:" + bankMark + ",bankName:"
				+ bankName);
	}

}
