/*
 * Holds one trade's summary with its participant, built from a JSON object. The nested userInfo
 * value is re-parsed from its string form into a UserInfo. Missing string keys become "", missing
 * ints 0, and a missing amount NaN.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class TradeSummary implements Serializable {
	
	private static final long serialVersionUID = 5132089602283342567L;
	private String tradeId;					//交易流水号
	private String participantId;			//参与人用户ID
	private UserInfo userInfo;				//参与人用户信息
	private int tradeStatus;				//交易状态
	private String tradeCreateDate;			//交易创建时间
	private String updateDate;				//交易更新时间
	private double tradeAmount;				//交易金额

	public TradeSummary(){
		
	}
	public TradeSummary(JSONObject obj) {
		if (obj != null) {
			tradeId = (obj.isNull("tradeId")) ? "" : obj
					.optString("tradeId");
			participantId = (obj.isNull("participantId")) ? ""
					: obj.optString("participantId");
			// optString turns a nested object into its JSON text, which UserInfo(String) parses
			// again. Text that is not a JSON object is caught inside UserInfo, which leaves its
			// fields null but the reference non-null.
			userInfo = new UserInfo(obj.isNull("userInfo") ? "" : obj.optString("userInfo"));
			tradeStatus = obj.optInt("tradeStatus");
			tradeCreateDate = (obj.isNull("tradeCreateDate")) ? ""
					: obj.optString("tradeCreateDate");
			updateDate = (obj.isNull("updateDate")) ? ""
					: obj.optString("updateDate");
			tradeAmount = obj.optDouble("tradeAmount");
		}
	}
	
	  public String getTradeId() {
		return tradeId;
	}


	public UserInfo getUserInfo() {
		return userInfo;
	}


	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}


	public int getTradeStatus() {
		return tradeStatus;
	}


	public void setTradeStatus(int tradeStatus) {
		this.tradeStatus = tradeStatus;
	}


	public String getTradeCreateDate() {
		return tradeCreateDate;
	}


	public String getUpdateDate() {
		return updateDate;
	}


	public double getTradeAmount() {
		return tradeAmount;
	}

}
