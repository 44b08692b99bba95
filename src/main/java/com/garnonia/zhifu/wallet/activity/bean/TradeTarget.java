/*
 * Extends PaymentInfo with a target id, an extra message and a payment scene, all set only through
 * setters.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class TradeTarget extends PaymentInfo implements Serializable  {

	private static final long serialVersionUID = 3548875867737569994L;
	private String targetId;
	private String extraMsg;
	// 消费场景
	private int paymentScenes = 0;

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setExtraMsg(String extraMsg) {
		this.extraMsg = extraMsg;
	}

	public String getExtraMsg() {
		return extraMsg;
	}

	public void setPaymentScenes(int paymentScenes) {
		this.paymentScenes = paymentScenes;
	}

	public int getPaymentScenes() {
		return paymentScenes;
	}

}
