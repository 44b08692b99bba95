/*
 * Parses a JSON array of trade objects into TradeInfo beans, optionally dropping records whose
 * tradeStatus is 2, and exposes the result as a list.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class TradeInfoList   {

	public TradeInfoList(){
		
	}
	/**
	 * A malformed element is logged and swallowed: records before it stay in the list, and later
	 * ones are lost.
	 */
	public TradeInfoList( JSONArray tradeInfoJSONArr,boolean filterFailedRecords){
		try {
			parseTradeInfos(tradeInfoJSONArr, filterFailedRecords);
		} catch (JSONException e) {
			WalletLogger.logDebug("error:"+e.getMessage());
			e.printStackTrace();
		}
	}

	
	public ArrayList<TradeInfo> getTradeInfos() {
		return tradeInfos;
	}

	private ArrayList<TradeInfo> tradeInfos;

	public void parseTradeInfos( JSONArray tradeInfoJSONArr,boolean filterFailedRecords) throws JSONException {
		// Each call replaces the list rather than appending to it; before any call, getTradeInfos
		// returns null.
		tradeInfos = new ArrayList<TradeInfo>();
		
		int maxNum = tradeInfoJSONArr.length();
		TradeInfo ti=null;
		for (int i = 0; i < maxNum; i++) {
			ti= new TradeInfo(tradeInfoJSONArr.getJSONObject(i));
			if(filterFailedRecords){
				if(ti.getTradeStatus()== 2)//2:交易失败
					continue;
			}
			tradeInfos.add(ti);
		}
	}
}
