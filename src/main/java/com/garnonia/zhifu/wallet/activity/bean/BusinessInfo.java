package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

/**
 * Adds a business type code and extra text to PaymentInfo; businessType is 0 until set.
 */
public class BusinessInfo extends PaymentInfo implements Serializable {

	private static final long serialVersionUID = 5133799566793997098L;
	private int businessType;
	private String extraInfo;
	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}
	public int getBusinessType() {
		return businessType;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	public String getExtraInfo() {
		return extraInfo;
	}

}
