/*
 * Serializable record of one month's income and expense totals, filled from a JSON object by its
 * constructor and read through getters.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户月收支信息
 */
public class MonthlyIncome implements Serializable {

	private static final long serialVersionUID = 5245641903523765969L;
	private int month;
	private String startDate;
	private String endDate;
	private double incomeAmount;
	private double expressAmount;
	private int isCurrentMonth;

	public MonthlyIncome() { }

	/**
	 * A null data object leaves every field at its default: 0, 0.0 or null.
	 */
	public MonthlyIncome(JSONObject data) throws JSONException {
		if (data != null) {
			month = data.optInt("month");
			startDate = data.isNull("startDate") ? "" : data.optString("startDate");
			endDate = data.isNull("endDate") ? "" : data.optString("endDate");
			// optDouble yields NaN, not 0, when the key is missing or not numeric, so both amounts
			// can be NaN.
			incomeAmount = data.optDouble("incomeAmount");
			expressAmount = data.optDouble("expressAmount");
			isCurrentMonth = data.optInt("isCurrentMonth");
		}
	}

	public int getMonth() {
		return month;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public double getIncomeAmount() {
		return incomeAmount;
	}

	public double getExpressAmount() {
		return expressAmount;
	}
}
