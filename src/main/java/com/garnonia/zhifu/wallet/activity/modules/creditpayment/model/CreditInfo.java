/*
 * Holds the credit account state taken from a server reply: status codes, the credit line and
 * available amount, several dates kept as raw strings, and the amounts currently due. fromJson
 * builds an instance all or nothing and logs each value as it reads it. parseResultMsg pulls only
 * the server message out of a reply of the same shape.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * 信用支付账户信息
 * 
 */
public class CreditInfo implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized instances be read back after compatible changes to
	 * the class, as long as the number stays the same.
	 */
	private static final long serialVersionUID = -2792317648019198222L;
	/**
	 * Both status values are stored as the raw integers from the reply; this class does not
	 * interpret what they mean.
	 */
	private int creditStatus;
	private int accountStatus;
	private double creditLine;
	private double availableCreditAmount;
	/**
	 * The four date fields hold the reply's text unparsed, so their format is whatever the server
	 * sends.
	 */
	private String billingDate;
	private String repaymentDate;
	private String validDate;
	private String approveDate;
	private double duePrincipalAmount;
	private double dueInterestAmount;
	private double dueTrxFee;
	private double dueOverInterest;
	private double dueBofAmt;
	private int billHistoryPeriods;

	public int getCreditStatus() {
		return creditStatus;
	}

	public void setCreditStatus(int creditStatus) {
		this.creditStatus = creditStatus;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public double getCreditLine() {
		return creditLine;
	}

	public void setCreditLine(double creditLine) {
		this.creditLine = creditLine;
	}

	public double getAvailableCreditAmount() {
		return availableCreditAmount;
	}

	public void setAvailableCreditAmount(double availableCreditAmount) {
		this.availableCreditAmount = availableCreditAmount;
	}

	public String getBillingDate() {
		return billingDate;
	}

	public void setBillingDate(String txtBillingDate) {
		this.billingDate = txtBillingDate;
	}

	public void setRepaymentDate(String repaymentDate) {
		this.repaymentDate = repaymentDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public void setApproveDate(String approveDate) {
		this.approveDate = approveDate;
	}

	public double getDuePrincipalAmount() {
		return duePrincipalAmount;
	}

	public void setDuePrincipalAmount(double duePrincipalAmount) {
		this.duePrincipalAmount = duePrincipalAmount;
	}

	public double getDueInterestAmount() {
		return dueInterestAmount;
	}

	public void setDueInterestAmount(double dueInterestAmount) {
		this.dueInterestAmount = dueInterestAmount;
	}

	public double getDueTrxFee() {
		return dueTrxFee;
	}

	public void setDueTrxFee(double dueTrxFee) {
		this.dueTrxFee = dueTrxFee;
	}

	public double getDueOverInterest() {
		return dueOverInterest;
	}

	public void setDueOverInterest(double dueOverInterest) {
		this.dueOverInterest = dueOverInterest;
	}

	public double getDueBofAmt() {
		return dueBofAmt;
	}

	public void setDueBofAmt(double dueBofAmt) {
		this.dueBofAmt = dueBofAmt;
	}

	public int getBillHistoryPeriods() {
		return billHistoryPeriods;
	}

	public void setBillHistoryPeriods(int billHistoryPeriods) {
		this.billHistoryPeriods = billHistoryPeriods;
	}

	public static CreditInfo fromJson(String json) {
		CreditInfo pcInfo = null;
		// A null or empty string returns null without any parse being attempted.
		if (json != null && !json.equals("")) {
			pcInfo = new CreditInfo();
			// Every key is required. getInt, getDouble and getString throw JSONException when a
			// key is missing or has the wrong type, and that stops the rest of the read.
			try {
				JSONObject jsonObj = new JSONObject(json);
				pcInfo.setCreditStatus(jsonObj.getInt("creditStatus"));
				// Each value is logged right after it is set, so the log shows how far a failed
				// parse got.
				WalletLogger.logInfo("creditStatus: " + pcInfo.creditStatus);
				pcInfo.setAccountStatus(jsonObj.getInt("accountStatus"));
				WalletLogger.logInfo("accountStatus: " + pcInfo.accountStatus);
				pcInfo.setCreditLine(jsonObj.getDouble("creditLine"));
				WalletLogger.logInfo("creditLine: " + pcInfo.creditLine);
				pcInfo.setAvailableCreditAmount(jsonObj
						.getDouble("availableCreditAmount"));
				WalletLogger.logInfo("availableCreditAmount: "
						+ pcInfo.availableCreditAmount);
				pcInfo.setBillingDate(jsonObj.getString("billingDate"));
				WalletLogger.logInfo("billingDate: " + pcInfo.billingDate);
				pcInfo.setRepaymentDate(jsonObj.getString("repaymentDate"));
				WalletLogger.logInfo("repaymentDate: " + pcInfo.repaymentDate);
				pcInfo.setValidDate(jsonObj.getString("validDate"));
				WalletLogger.logInfo("valiedDate: " + pcInfo.validDate);
				pcInfo.setApproveDate(jsonObj.getString("approveDate"));
				WalletLogger.logInfo("approveDate: " + pcInfo.approveDate);
				pcInfo.setDuePrincipalAmount(jsonObj
						.getDouble("duePrincipalAmount"));
				WalletLogger.logInfo("duePrincipalAmount: "
						+ pcInfo.duePrincipalAmount);
				pcInfo.setDueInterestAmount(jsonObj
						.getDouble("dueInterestAmount"));
				WalletLogger.logInfo("dueInterestAmount: "
						+ pcInfo.dueInterestAmount);
				pcInfo.setDueTrxFee(jsonObj.getDouble("dueTrxFee"));
				WalletLogger.logInfo("dueTrxFee: " + pcInfo.dueTrxFee);
				pcInfo.setDueOverInterest(jsonObj.getDouble("dueOverInterest"));
				WalletLogger.logInfo("dueOverInterest: "
						+ pcInfo.dueOverInterest);
				pcInfo.setDueBofAmt(jsonObj.getDouble("dueBofAmt"));
				WalletLogger.logInfo("dueBofAmt: " + pcInfo.dueBofAmt);
				pcInfo.setBillHistoryPeriods(jsonObj
						.getInt("billHistoryPeriods"));
				WalletLogger.logInfo("billHistoryPeriods: "
						+ pcInfo.billHistoryPeriods);
			} catch (JSONException e) {
				// Fields already set are thrown away by returning null. For example, a reply
				// lacking only billHistoryPeriods still yields null, not a partly filled object.
				pcInfo = null;
				e.printStackTrace();
			}
		}
		return pcInfo;
	}
	
	/**
	 * Returns the resultMsg text, or "" when the input is null, empty, not valid JSON, or has no
	 * resultMsg key.
	 */
	public static String parseResultMsg(String json) {
		String msg = "";
		if (json != null && !json.equals("")) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				msg = jsonObj.getString("resultMsg");
			} catch (JSONException e) {
				msg = ""; 
				e.printStackTrace();
			}
		} 
		return msg;
	}

}
