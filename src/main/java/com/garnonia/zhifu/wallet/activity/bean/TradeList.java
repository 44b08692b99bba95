/*
 * Turns a JSON array into a list of MonthlyIncome entries in array order and reports whether at
 * least three were parsed.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class TradeList {

	private ArrayList<MonthlyIncome> trades;

	public TradeList() {
	}

	/**
	 * A JSONException is logged, not thrown; parseTrades creates the list first, so trades then
	 * keeps the entries parsed before the bad element.
	 */
	public TradeList(JSONArray arr) {
		try {
			parseTrades(arr);
		} catch (JSONException e) {
			WalletLogger.logDebug("error:" + e.getMessage());
			e.printStackTrace();
		}

	}

	public ArrayList<MonthlyIncome> getTrades() {
		return trades;
	}

	public void parseTrades(JSONArray tradeInfoJSONArr) throws JSONException {
		trades = new ArrayList<MonthlyIncome>();
		int maxNum = tradeInfoJSONArr.length();
		for (int i = 0; i < maxNum; i++) {
			trades.add(new MonthlyIncome(tradeInfoJSONArr.getJSONObject(i)));
		}
	}

	/**
	 * False when trades is null, as after the no-arg constructor.
	 */
	public boolean hasThreeOrMoreTrades() {
		return trades != null && trades.size() >= 3;
	}

}
