/*
 * Builds and sends account queries for balance, bank cards and user info. Each request is a string
 * map carrying the device id as clientId and an operationType, handed to the AppConfig singleton
 * with a numeric connection id that the callbacks switch on. The bank card and user info listeners
 * parse the JSON reply, write results into the logged-in user held by AppState or a new UserInfo,
 * then notify subclasses through empty hook methods they can override. BusinessType maps a card
 * query category to the two-digit code sent in the request.
 */
package com.garnonia.zhifu.wallet.activity.request2;

import android.app.Activity;

import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.ChatRecordChecker.UserValidityCheckThread;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest {
	public static void queryBalance(ResultCallback mListenerForActivity) {
		// When the caller passes null, a default listener is built, so the request is never sent
		// without a callback; that listener's branch for id 118 does nothing with the reply.
		ResultCallback listener = null;
		//设置回调
		if (mListenerForActivity != null) {
			listener = mListenerForActivity;
		} else if (true ) {
			listener = new ResultCallback() {
				@Override
				public <T> void onResult(int resultCode, T result, int connId) {
					switch (connId) {
					case 118:
						// resultCode + "" turns the int into its decimal string, so this matches
						// only resultCode 1000.
						if ("1000".equals(resultCode + "")) {
	
						}
						break;
					default:
						break;
					}
				}
			};
		}
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType", "op_query_balance");
		// Uses AppState's home activity, not a caller-supplied one, as the request context.
		AppConfig.getInstance().sendRequest(AppState.getInstance().getHomeActivity(),
				listener, 118, requestData);
	}

	//显示对话框情况下的查询余额
	public static void queryBalanceWithMessage(ResultCallback mListenerForActivity, String message) {
		ResultCallback listener = null;
		//设置回调
		if (mListenerForActivity != null) {
			listener = mListenerForActivity;
		} else if (true ) {
			listener = new ResultCallback() {
				@Override
				public <T> void onResult(int resultCode, T result, int connId) {
					switch (connId) {
					case 118:
						if ("1000".equals(resultCode + "")) {
	
						}
						break;
					default:
						break;
					}
				}
			};
		}
		// Same map and id 118 as queryBalance; only the send call differs, passing message through
		// to sendRequestWithDialog.
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType", "op_query_balance");
		AppConfig.getInstance().sendRequestWithDialog(AppState.getInstance().getHomeActivity(),
				listener, 118, requestData, message);
	}
	
	public enum BusinessType{
		all,
		recharge,
		pay,
		transfer, 
		withdraw;
		
		/**
		 * Maps each constant to its request code, e.g. withdraw gives "05" and recharge "01"; no
		 * constant yields "02", and a null argument throws NullPointerException from the switch.
		 */
		public static final String toCode(BusinessType bt){
			String result = "";
			switch(bt){
				case all:
					result = "00";
					break;
				case recharge:
					result = "01";
					break;
				case pay:
					result = "03";
					break;
				case transfer:
					result = "04";
					break;
				case withdraw:
					result = "05";
					break;
			}
			return result;
		}
	}
	
	/**
	 * Handles the card list reply (id 119); the businessType given at construction, not the one
	 * sent in the request, picks which card list of the logged-in user receives the bankCardInfos
	 * array.
	 */
	public static class BankCardListListener implements ResultCallback{
		private BusinessType businessType;
		
		public BankCardListListener(BusinessType mBt){
			businessType = mBt;
		}
		
		public void onBankCardsLoaded(){
			
		}
		
		public void onBankCardsFailed(){
			
		}
		
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {	
			// Any code other than 1000 reports failure before the result is parsed.
			if(resultCode != 1000){
				onBankCardsFailed();
				return;
			}
			try{
				JSONObject returnData = new JSONObject((String)result);
				// pay and transfer match no case, so for them nothing is stored, yet
				// onBankCardsLoaded still fires below.
				switch(businessType){
					case all:
						AppState.getInstance()
								.getLoggedInUser().initBankCardInfos(returnData.getJSONArray("bankCardInfos"));
						break;
					case recharge:
						AppState.getInstance()
								.getLoggedInUser().initRechargeCardInfos(returnData.getJSONArray("bankCardInfos"));
						break;
					case withdraw:
						AppState.getInstance()
								.getLoggedInUser().initWithdrawCardInfos(returnData.getJSONArray("bankCardInfos"));
						break;
				}
			}catch(JSONException e){
				// A missing bankCardInfos array or malformed JSON ends in onBankCardsFailed and
				// returns, so the loaded hook never runs after a parse error.
				e.printStackTrace();
				onBankCardsFailed();
				return;
			}
			if(1000 == resultCode){
				onBankCardsLoaded();
			}else {
				onBankCardsFailed();
			}
		}
	}
	
	/**
	 * Sends the card list query with id 119 from the given activity; operationType comes from
	 * AppConfig.getOperationName(119) and businessType from toCode, e.g. recharge sends "01". The
	 * listener's own businessType decides where the reply is stored, so the two should match.
	 */
	public static void queryBankCards(Activity activity, BankCardListListener listener, BusinessType businessType) {
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType", AppConfig.getOperationName(119));
		requestData.put("businessType", BusinessType.toCode(businessType));
		AppConfig.getInstance().sendRequest(activity,
				listener, 119, requestData);
	}

	/**
	 * Same request as queryBankCards, sent through sendRequestWithDialog with message.
	 */
	public static void queryBankCardsWithMessage(Activity activity, BankCardListListener listener, BusinessType businessType, String message) {
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType", AppConfig.getOperationName(119));
		requestData.put("businessType", BusinessType.toCode(businessType));
		AppConfig.getInstance().sendRequestWithDialog(activity,
				listener, 119, requestData, message);
	}
	
	/**
	 * Parses the userInfo object out of the reply, hands it to onUserInfoLoaded, then starts a
	 * UserValidityCheckThread on the same UserInfo with AppState's current activity.
	 */
	public static class UserInfoListener implements ResultCallback{
		public void onUserInfoLoaded(UserInfo mUserInfo){
			
		}
		
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			// result must be a String; this cast and the one below rely on it.
			WalletLogger.logDebug("get mtp userinfo : resultCode result connId" + resultCode + ","
					+ (String) result + "," + connId);
			JSONObject resultObject;
			// Any result code goes straight to parsing; a reply lacking userInfo throws
			// JSONException, which is only logged, so neither the hook nor the thread runs.
			try {
				resultObject = new JSONObject((String) result);
				UserInfo mUserInfo = new UserInfo(
						resultObject.getJSONObject("userInfo"));
				onUserInfoLoaded(mUserInfo);
				// The thread starts only after onUserInfoLoaded returns.
				new UserValidityCheckThread(mUserInfo, AppState.getInstance()
						.getCurrentActivity()).start();
			} catch (JSONException e) {
				WalletLogger.logWarning(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a user by phone number sent as targetPhoneNum, with id 110; the reply reaches the
	 * given UserInfoListener.
	 */
	public static final void queryUserInfo(
			String phoneNum, Activity actionActivity, UserInfoListener listener) {
		HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();
		queryUserInfoMap.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		queryUserInfoMap.put("operationType",
				"op_query_userinfo");
		queryUserInfoMap.put("targetPhoneNum", phoneNum);
		AppConfig.getInstance().sendRequest(actionActivity,
				listener, 110, queryUserInfoMap);
	}
}
