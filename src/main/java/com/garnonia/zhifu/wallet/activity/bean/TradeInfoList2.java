/*
 * Builds a list of TradeInfo entries from a JSON array, optionally dropping those with trade
 * status 2. The JSON constructors catch JSONException and only log it, so a bad element leaves the
 * list holding the entries parsed before it.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TradeInfoList2 {
    private ArrayList<TradeInfo> tradeInfos;

    /**
     * Leaves tradeInfos null until a parse method is called.
     */
    public TradeInfoList2() {
    }

    public TradeInfoList2(ArrayList<TradeInfo> tradeInfos) {
        this.tradeInfos = tradeInfos;
    }

    /**
     * Parses every element unfiltered, the same as passing false to the two-argument constructor.
     */
    public TradeInfoList2(JSONArray obj) {
        try {
            parseTradeInfos(obj);
        } catch (JSONException e) {
            WalletLogger.logDebug("error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public TradeInfoList2(JSONArray obj, boolean filterFailedRecords) {
        try {
            parseTradeInfosFiltered(obj, filterFailedRecords);
        } catch (JSONException e) {
            WalletLogger.logDebug("error:" + e.getMessage());
            e.printStackTrace();
        }
    }


    public ArrayList<TradeInfo> getTradeInfos() {
        return tradeInfos;
    }

    public void parseTradeInfos(JSONArray tradeInfoJSONArr)
            throws JSONException {
        // Each call replaces the list rather than appending to it.
        tradeInfos = new ArrayList<TradeInfo>();
        int maxNum = tradeInfoJSONArr.length();
        for (int i = 0; i < maxNum; i++) {
            tradeInfos.add(new TradeInfo(tradeInfoJSONArr.getJSONObject(i)));
        }
    }

    public void parseTradeInfosFiltered(JSONArray tradeInfoJSONArr, boolean filterFailedRecords)
            throws JSONException {
        tradeInfos = new ArrayList<TradeInfo>();
        int maxNum = tradeInfoJSONArr.length();
        for (int i = 0; i < maxNum; i++) {
            TradeInfo ti = new TradeInfo(tradeInfoJSONArr.getJSONObject(i));
            // 状态2的记录在过滤时被跳过
            if (!filterFailedRecords || ti.getTradeStatus() != 2) {
                tradeInfos.add(ti);
            }
        }
    }
}
