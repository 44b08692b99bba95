/*
 * Holds one transaction parsed from JSON, with a sequence number, a date-time string, an amount
 * and a description. fromJson maps the server keys onto these fields. compareTo sorts records
 * latest first through compareByDateTime, with empty date-times placed last.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TransactionRecord implements Serializable, Comparable {
	private static final long serialVersionUID = -33609594181396350L;
	private String seqNo;
	private String dateTime;
	private double amount;
	private String description;

	@Override
	public int compareTo(Object another)
	{
		//进行倒叙
			return compareByDateTime((TransactionRecord)another);
	}

	public void setSeqNo(String transSeqNo) {
		this.seqNo = transSeqNo;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String transDateTime) {
		this.dateTime = transDateTime;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double transAmt) {
		this.amount = transAmt;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String transDesc) {
		this.description = transDesc;
	}

	/**
	 * The JSON keys differ from the field names: transSeqNo, transDateTime, transAmt and
	 * transDesc. Absent keys give null strings or an amount of 0. A null obj is caught and returns
	 * null.
	 */
	public static TransactionRecord fromJson(JSONObject obj){

		TransactionRecord record = null;
		try{
			record = new TransactionRecord();
			record.setSeqNo(obj.optString("transSeqNo", null));
			record.setDateTime(obj.optString("transDateTime", null));
			record.setAmount(obj.optDouble("transAmt", 0));
			record.setDescription(obj.optString("transDesc", null));
		}catch(Exception ex){
			ex.printStackTrace();
			record = null;
		}
		
		return record;
	}
    
    /**
     * Compare by DateTime, later records first
     * @param another TransactionRecord
     * @return compare result
     */
    public int compareByDateTime(TransactionRecord another)
    {
		// Reversed string order on dateTime, so all records must use one fixed-width format. A
		// record with an empty dateTime sorts after the others.
		boolean thisEmpty = TextUtils.isEmpty(this.dateTime), otherEmpty = TextUtils.isEmpty(another.dateTime);
		// Trace: this empty and other set gives 1 - 0 = 1, so this sorts after the other. This set
		// and other empty gives 0 - 1 = -1. Both empty gives 0.
		return (thisEmpty || otherEmpty) ? ((thisEmpty ? 1 : 0) - (otherEmpty ? 1 : 0)) : (another.dateTime.compareTo(this.dateTime));
    }
}
