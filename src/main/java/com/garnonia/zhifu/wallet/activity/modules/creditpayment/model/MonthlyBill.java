/*
 * Holds one month's credit bill parsed from a JSON object: the month, the credit line, the due
 * amounts, the repay date and a creditFlag. getStatusText turns creditFlag into a string resource
 * id. Bills are equal and hash by billMonth, and compareTo sorts later months first through
 * compareByBillMonth. fromJson never sets the separator flag, so parsed bills have it false.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.R;

import java.io.Serializable;

import org.json.JSONObject;

public class MonthlyBill implements Serializable, Comparable{
	private static final long serialVersionUID = 828422069042344077L;
	/**
	 * fromJson sets 2 when the key is absent. Only 0 and 1 get their own status text.
	 */
	private int creditFlag; 
	private String billMonth;
	private double creditLine;
	private double duePrincipalAmt;
	private double dueInterestAmt;
	private double dueTrxFee;
	private double dueOverInt;
	private double dueBofAmt;
	private double totalRpyAmt;
	private String repayDate;
	/**
	 * Plain flag with getter and setter. fromJson leaves it at its default of false.
	 */
	private boolean separator;
	
	@Override
	 public int compareTo(Object another){
	  // The argument is cast without a check, so comparing with a non-MonthlyBill throws
	  // ClassCastException.
	  return compareByBillMonth((MonthlyBill)another);
	 }
	
	/**
	 * Returns a string resource id, not text. For example, flag 0 gives status_c and flag 1 gives
	 * status_d. Any other value, including the parser's default of 2, keeps status_a.
	 */
	public int getStatusText(){
		int statusID = R.string.paymentbycredit_nomonthlybill_status_a;
		switch (creditFlag) {
		case 0:
			statusID = R.string.paymentbycredit_nomonthlybill_status_c;
			break;
		case 1:
			statusID = R.string.paymentbycredit_nomonthlybill_status_d;
			break;
		default:
			break;
		}
		
		return statusID;
	}
	
	public int getCreditFlag() {
		return creditFlag;
	}

	public void setCreditFlag(int creditFlag) {
		this.creditFlag = creditFlag;
	}
	
	public String getBillMonth() {
		return billMonth;
	}

	public void setBillMonth(String billMonth) {
		this.billMonth = billMonth;
	}

	public void setCreditLine(double creditLine) {
		this.creditLine = creditLine;
	}

	public double getDuePrincipalAmt() {
		return duePrincipalAmt;
	}

	public void setDuePrincipalAmt(double duePrincipalAmt) {
		this.duePrincipalAmt = duePrincipalAmt;
	}

	public double getDueInterestAmt() {
		return dueInterestAmt;
	}

	public void setDueInterestAmt(double dueInterestAmt) {
		this.dueInterestAmt = dueInterestAmt;
	}

	public double getDueTrxFee() {
		return dueTrxFee;
	}

	public void setDueTrxFee(double dueTrxFee) {
		this.dueTrxFee = dueTrxFee;
	}

	public double getDueOverInt() {
		return dueOverInt;
	}

	public void setDueOverInt(double dueOverInt) {
		this.dueOverInt = dueOverInt;
	}

	public double getDueBofAmt() {
		return dueBofAmt;
	}

	public void setDueBofAmt(double dueBofAmt) {
		this.dueBofAmt = dueBofAmt;
	}

	public double getTotalRpyAmt() {
		return totalRpyAmt;
	}

	public void setTotalRpyAmt(double totalRpyAmt) {
		this.totalRpyAmt = totalRpyAmt;
	}

	public void setRepayDate(String repayDate) {
		this.repayDate = repayDate;
	}
	
	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean isSeperator) {
		this.separator = isSeperator;
	}

	/**
	 * A missing key gives a null string, an amount of 0 or a flag of 2, because the opt calls fall
	 * back to those defaults instead of throwing. A null obj throws a NullPointerException on the
	 * first opt call, which the catch turns into a null return.
	 */
	public static MonthlyBill fromJson(JSONObject obj){
		
		MonthlyBill bill = null;
		try{
			bill = new MonthlyBill();
			bill.setBillMonth(obj.optString("billMonth", null));
			bill.setCreditLine(obj.optDouble("creditLine", 0));
			bill.setDuePrincipalAmt(obj.optDouble("duePrincipalAmt", 0));
			bill.setDueInterestAmt(obj.optDouble("dueInterestAmt", 0));
			bill.setDueTrxFee(obj.optDouble("dueTrxFee", 0));
			bill.setDueOverInt(obj.optDouble("dueOverInt", 0));
			bill.setDueBofAmt(obj.optDouble("dueBofAmt", 0));
			bill.setTotalRpyAmt(obj.optDouble("totalRpyAmt", 0));
			bill.setRepayDate(obj.optString("repayDate", null));
			bill.setCreditFlag(obj.optInt("creditFlag", 2));
		}catch(Exception ex){
			ex.printStackTrace();
			bill = null;
		}
		return bill;
	}
	
    /**
     * 根据账单月份判断是否为同一账单
     */
    @Override
    public boolean equals(Object obj) {
        // Only the month is compared, so two bills with different amounts but the same month are
        // equal. A bill whose month is null or empty is never equal to another.
        if (obj instanceof MonthlyBill && !TextUtils.isEmpty(getBillMonth())
                && getBillMonth().equals(((MonthlyBill) obj).getBillMonth()))
            return true;
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, because equal bills always share the same non-empty month and so
        // the same hash.
        return billMonth == null ? 0 : billMonth.hashCode();
    }
    
    /**
     * Compare by BillMonth, later months first
     * @param another MonthlyBill
     * @return compare result
     */
    public int compareByBillMonth(MonthlyBill another)
    {
		// Plain string order, reversed, so month strings must share one zero-padded format for
		// this to follow time order. An empty month on either bill gives 0.
		return TextUtils.isEmpty(another.billMonth) || TextUtils.isEmpty(this.billMonth) ? 0 : (another.billMonth.compareTo(this.billMonth));
    }
}
