/*
 * Models one wallet trade record parsed from a server JSON object, with a nested target UserInfo.
 * It also has a local read flag and record id that the JSON never sets. The raw tradeType code
 * string is kept as-is, and TradeType.fromCode maps such a code to a named constant, falling back
 * to TRADETYPE_UNKNOW. Parsing never fails on missing keys: strings default to "", ints to 0,
 * paymentScenes to -1 and the amount to NaN.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeInfo implements Serializable {

	private static final long serialVersionUID = 5245641903523765969L;

	/**
	 * Each constant carries the fixed code string that stands for its trade kind. The constants
	 * are grouped under the Chinese section comments, and TRADETYPE_UNKNOW is the catch-all.
	 */
	public enum TradeType {

		/**
		 * 充值相关
		 * */
		TRADETYPE_RECHARGE_ELECTRONICACCOUNT("01100010010000"), // 银行卡充值到电子账户
		TRADETYPE_RECHARGE_FUNDACCOUNT("19100020010000"), // 银行卡充值到基金账户
		TRADETYPE_RECHARGE_MERCHANT_COLLECTINGFORANOTHER("24100010010000"), // [商户账号]银行卡收款充值
		TRADETYPE_RECHARGE_MERCHANT_PAYFORANOTHER("34100010010000"), // 银行卡代付账号充值

		/**
		 * 转账相关
		 * */
		TRADETYPE_TRANSFER("04100010010000"), // 电子账户转账
		TRADETYPE_TRANSFER_UNFREEZE("28100010010000"), // 电子账户解冻转账
		TRADETYPE_TRANSFER_SETTLEACCOUNTS("32100010010000"), // 代付账户转账到电子账户

		/**
		 * 消费相关
		 * */
		TRADETYPE_CONSUMPTION_MOBILE_PREPAID("12100010020000"), // [手机插卡]电子账户消费_预支付
		TRADETYPE_CONSUMPTION_FUND_BUY("13100020010000"), // 基金账户购买
		TRADETYPE_CONSUMPTION_FUND_SUBSCRIPTION("40100020010000"), // 基金账户认购
		TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_SCRATCH("14100030010000"), // 手机电子账户转账[直接提现]
		TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_DIRECT("14100030020000"), // [手机]电子账户提现_直联
		TRADETYPE_CONSUMPTION_GUARANTEE("61100030020000"), // 交易担保支付
		TRADETYPE_CONSUMPTION_OFFLINE("46300010010000"), // 线下消费
		TRADETYPE_CONSUMPTION_PREAUTHORIZATION_OFFLINE("51300010010000"), // 预授权线下消费类

		/**
		 * 代还相关
		 * */
		TRADETYPE_CONSUMPTION_IMMEDIATE_NORMAL("62100040010000"), // 电子账户消费（不经过网点，非集团客户）
		TRADETYPE_CONSUMPTION_IMMEDIATE("62100040020000"), // 电子账户消费（经过网点，集团客户）
		TRADETYPE_REIMBURSE_MEMBER("20100010010000"), // 会员代还
		TRADETYPE_REIMBURSE_MERCHANT("38100010010000"), // 商户代还

		/**
		 * 提现相关
		 * */
		TRADETYPE_WITHDRAW_TOTHEBANK("27100010010000"), // 银行卡提现
		TRADETYPE_WITHDRAW_ELECTRONICACCOUNT("05100010010000"), // 电子账户提现
		TRADETYPE_WITHDRAW_FUNDACCOUNT("26100010010000"), // 基金账户提现
		TRADETYPE_WITHDRAW_SETTLEACCOUNTS("30100010010000"), // 代付账户提现
		TRADETYPE_WITHDRAW_CONFIRM("29100010010000"), // 待确认提现
		TRADETYPE_WITHDRAW_SETTLEACCOUNTS_OUTWARDPAYMENT("33100010010000"), // 代付账户对外支付

		/**
		 * 红包相关
		 * */
		TRADETYPE_PAYFORANOTHER_LOTTERY("60100050010000"), // 网点红包摇奖
		TRADETYPE_PAYFORANOTHER_MARKETING("60100050020000"), // 手机红包营销
		TRADETYPE_PAYFORANOTHER_NORMAL("60200020020000"), // 红包支付(非节日)
		TRADETYPE_PAYFORANOTHER_HOLIDAY("60200020030000"), // 红包支付(节日)

		TRADETYPE_CREDIT_REFUND_INITIATIVE("76100040030000"), // 信用卡退货主动发起(移动)
		TRADETYPE_CREDIT_REFUND_BATCH("63200010020000"), // 电子账户消费差错单据（批量）

		// 未知交易类型
		TRADETYPE_UNKNOW("UNKNOW");

		/**
		 * Compared with String.equals in fromCode, so an incoming code must match exactly,
		 * including its length and leading zeros.
		 */
		private String code;

		TradeType(String code) {
			this.code = code;
		}

		/**
		 * 交易编码转换为交易类型
		 * 
		 * @param tradeTypeCode
		 *            交易编码
		 * @return 返回交易类型.交易编码数据错误或者未定义的交易类型，均返回TRADETYPE_UNKNOW
		 */
		public static TradeType fromCode(String tradeTypeCode) {
			// Scans every constant in declaration order and returns the first exact match. A new
			// constant that reused an existing code would therefore never be returned.
			TradeType[] values = TradeType.values();
			for (TradeType tradeType : values) {
				if (tradeType.code.equals(tradeTypeCode))
					return tradeType;
			}
			// Also reached for a null argument, since equals(null) is false. The literal "UNKNOW"
			// maps to the same constant through the loop.
			return TRADETYPE_UNKNOW;
		}
	}

	/**
	 * -1 marks a record not yet given a local id; only setTradeRecordId changes it, and JSON
	 * parsing does not.
	 */
	private long tradeRecordId = -1;
	private String tradeId; // 交易流水号
	private int tradeStatus; // 交易状态
	private String tradeCreateDate; // 交易创建时间
	private String updateDate; // 交易更新时间
	private double tradeAmount; // 交易金额
	private int tradeDirection; // 交易方向
	/**
	 * Raw code string; convert it with TradeType.fromCode when a named type is needed.
	 */
	private String tradeType; // 交易类型
	private int mediaType; // 介质类型
	private String mediaUrl; // 介质url
	private UserInfo target; // 目标用户信息，转账
	private String transactionDescription; // 交易描述，提现
	private String clientPaymentId; // 支付方流水号（paymentId）
	private int paymentScenes;
	// 交易额外内容
	private String extraMsg;
	
	public TradeInfo() {

	}

	/**
	 * A null object leaves every field at its Java default, with tradeRecordId -1 and the strings
	 * and target null. Otherwise every key is optional.
	 */
	public TradeInfo(JSONObject tradeInfoJson) throws JSONException {
		if (tradeInfoJson != null) {
			tradeId = (tradeInfoJson.isNull("tradeId")) ? "" : tradeInfoJson.optString("tradeId");
			tradeStatus = tradeInfoJson.optInt("tradeStatus");
			tradeCreateDate = (tradeInfoJson.isNull("tradeCreateDate")) ? ""
					: tradeInfoJson.optString("tradeCreateDate");
			updateDate = (tradeInfoJson.isNull("updateDate")) ? "" : tradeInfoJson.optString("updateDate");
			// optDouble returns NaN for a missing or non-numeric tradeAmount, so arithmetic on it
			// yields NaN rather than 0.
			tradeAmount = tradeInfoJson.optDouble("tradeAmount");
			tradeDirection = tradeInfoJson.optInt("tradeDirection");
			tradeType = (tradeInfoJson.isNull("tradeType")) ? "" : tradeInfoJson.optString("tradeType");
			mediaType = tradeInfoJson.optInt("mediaType");
			mediaUrl = (tradeInfoJson.isNull("mediaUrl")) ? "" : tradeInfoJson.optString("mediaUrl");
			// A target UserInfo is always created. When "target" is absent or not an object,
			// optJSONObject gives null and that UserInfo keeps null fields.
			target = new UserInfo(tradeInfoJson.optJSONObject("target"));
			transactionDescription = (tradeInfoJson.isNull("transactionDescription")) ? "" : tradeInfoJson
					.optString("transactionDescription");
			clientPaymentId = (tradeInfoJson.isNull("clientPaymentId")) ? "" : tradeInfoJson.optString("clientPaymentId");
			// The explicit -1 default separates a missing scene from a real scene 0, unlike
			// tradeStatus, tradeDirection and mediaType, which default to 0.
			paymentScenes = tradeInfoJson.optInt("paymentScenes",-1);
			extraMsg = (tradeInfoJson.isNull("extraMsg")) ? "" : tradeInfoJson
					.optString("extraMsg");
		}
	}

	public long getTradeRecordId() {
		return tradeRecordId;
	}

	public void setTradeRecordId(long _id) {
		this.tradeRecordId = _id;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	
	public String getClientPaymentId() {
		return clientPaymentId;
	}

	public void setClientPaymentId(String paymentId) {
		this.clientPaymentId = paymentId;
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

	public void setTradeCreateDate(String tradeCreateDate) {
		this.tradeCreateDate = tradeCreateDate;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public double getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(double tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public int getTradeDirection() {
		return tradeDirection;
	}

	public void setTradeDirection(int tradeDirection) {
		this.tradeDirection = tradeDirection;
	}

	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public int getMediaType() {
		return mediaType;
	}


	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setTarget(UserInfo targetInfo) {
		target = targetInfo;
	}

	public UserInfo getTarget() {
		return target;
	}

	public String getTransactionDescription() {
		return transactionDescription;
	}

	public void setTransactionDescription(String desc) {
		transactionDescription = desc;
	}

	/**
	 * Local state only: it is never read from JSON, so every parsed record starts unread (false).
	 */
	private boolean readed; // 是否已读

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean isReaded) {
		this.readed = isReaded;
	}

	/**
	 * 消费场景, paymentScenes int
	 * */

	public int getPaymentScenes() {
		return paymentScenes;
	}

	public void setPaymentScenes(int paymentSence) {
		this.paymentScenes = paymentSence;
	}

	public String getExtraMsg() {
		return extraMsg;
	}

	public void setExtraMsg(String extraMsg) {
		this.extraMsg = extraMsg;
	}
	
}
