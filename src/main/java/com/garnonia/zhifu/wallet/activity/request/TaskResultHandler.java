/*
 * Parses a server response and returns its resultCode; for a successful response to certain
 * request codes it also updates the logged-in user or the user database.
 */
package com.garnonia.zhifu.wallet.activity.request;

import android.content.Context;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析请求响应，处理本地状态信息
 */
public class TaskResultHandler {
    public static int handleResult(Context context, int connCode, String result, ResultCallback handler) {
        JSONObject returnData;
        try {
            returnData = new JSONObject(result);
            // A missing resultCode reads as -1, the same value returned when parsing fails.
            int resultCode = returnData.optInt("resultCode", -1);
            String resultMsg = returnData.optString("resultMsg", "");

            // Only resultCode 1000 leads to updateLocalState.
            if (1024 != resultCode && 1000 == resultCode) {
                updateLocalState(connCode, returnData);
            }

            return resultCode;
        } catch (JSONException e) {
            // A JSONException from parsing or from updateLocalState, such as a missing userInfo or
            // availableBalance, is logged, and the method then returns -1 even if the server
            // reported success.
            WalletLogger.logException("An error occurred when call the method {TaskResultHandler->handlerResult()}", e);
        }
        return -1;
    }

    private static void updateLocalState(int connectionid, JSONObject returnData) throws JSONException {
        switch (connectionid) {
            case 105:
            case 106:
                // A registration or login response replaces the logged-in user. The user database
                // is closed before it is reopened for the new user's id and create time, so the
                // previous one is not left open.
                User user = new User(returnData.toString());
                AppState.getInstance().setLoggedInUser(user);
                WalletDbManager.close();
                WalletDbManager.open(user.getUserId(), user.getCreateTime());
                break;
            case 115:
                User loginUser =AppState.getInstance().getLoggedInUser();
                // Merges the userInfo object into the existing logged-in user instead of replacing
                // it.
                loginUser.updateFromJson(returnData.getJSONObject("userInfo"));
                break;
            case 118:
                // The balance arrives as a string and is parsed to a double.
                AppState.getInstance().getLoggedInUser()
                        .setAvailableBalance(Double.valueOf(returnData.getString("availableBalance")).doubleValue());
                break;
            default:
                break;
        }
    }
}
