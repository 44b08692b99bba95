/*
 * Sends open-payment, check-code and bank-card lookup requests through AppConfig and routes
 * replies by connection id to overridable hook methods. OpenPaymentListener handles a check-code
 * reply (103), the open-payment reply (112) and a card-list reply (119). On a successful open it
 * sets the logged-in user's auth level, stores the returned card, and chains a recharge card list
 * query using the activity and card listener its subclass supplies. BankCardInfoListener turns a
 * card lookup reply (111) into an OpenPaymentActivity.BankCardInfo.
 */
package com.garnonia.zhifu.wallet.activity.request2;

import android.app.Activity;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardRequest {
	/**
	 * Subclasses supply getActivity and getBankCardListener; the base versions return null, and
	 * queryRechargeBankCards passes their results straight to sendRequest.
	 */
	public static class OpenPaymentListener implements ResultCallback {

		public void onOpenPaymentSuccess() {
		}

		public void onFailure(String message) {
		}

		public <T> void onOpenPaymentResponse(int resultCode, T result,
				int connId) {
		}

		public <T> void onRechargeCardsResponse(int resultCode, T result,
				int connId) {
		}

		public void onCheckCodeSuccess() {
		}
		
		public AccountRequest.BankCardListListener getBankCardListener(){
			return null;
		}

		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			switch (connId) {
			case 103:
				// Code 1000 calls onCheckCodeSuccess; any other code passes the reply's resultMsg
				// to onFailure.
				if (1000 == resultCode) {
					onCheckCodeSuccess();
				} else {
					try {
						JSONObject jo = new JSONObject(result.toString());
						// A reply with no resultMsg or unparsable JSON throws JSONException, which
						// is only printed, so onFailure is not called.
						String message = (String) jo
								.get("resultMsg");
						onFailure(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 112: {
				// onOpenPaymentResponse sees every 112 reply, success or not, before the success
				// handling below.
				onOpenPaymentResponse(resultCode, result, connId);
				switch(resultCode)
				{
				case 1000:									//open success
					// The auth level becomes "B" even if the bankCardInfo parsing that follows
					// fails.
					AppState.getInstance()
						.getLoggedInUser().setAuthLevel("B");
					JSONObject returnData;
					try {
						returnData = new JSONObject((String) result);
						AppState.getInstance()
							.getLoggedInUser().addBankCardFromJson(returnData.getJSONObject("bankCardInfo"));
					} catch (JSONException e) {
						e.printStackTrace();
					};
					// Runs even when the card JSON failed to parse, and before
					// onOpenPaymentSuccess.
					queryRechargeBankCards(this);
					onOpenPaymentSuccess();
					break;
				default:
					break;
				}
				break;
			}
			case 119: {
				// Every 119 reply delivered to this listener goes to onRechargeCardsResponse
				// whatever its result code.
				onRechargeCardsResponse(resultCode, result, connId);
				break;
			}
			}
		}
		
		public Activity getActivity(){
			return null;
		}
	}

	public static class BankCardInfoListener implements ResultCallback {
		public <T> void onBankCardRequestFailed(int resultCode, T result,
				int connId) {
		}
		
		public void onBankCardInfo(OpenPaymentActivity.BankCardInfo opReportBankCardInfo){
			
		}

		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			// Only code 1000 is parsed; any other code reaches onBankCardRequestFailed with the
			// raw result.
			if (1000 == resultCode) {
				OpenPaymentActivity.BankCardInfo opReportBankCardInfo = new OpenPaymentActivity.BankCardInfo();			
				// A 1000 reply with an id other than 111 matches no case and calls no hook.
				switch(connId) {
				case 111:{
					JSONObject returnData;
					try {
						returnData = new JSONObject((String) result);
						// isNull is true both for a missing key and a JSON null, so either gives
						// an empty bankName.
						opReportBankCardInfo
									.bankName = returnData
									.isNull("bankName") ? ""
										: returnData.optString("bankName", "");
							opReportBankCardInfo.bankMark = returnData
										.isNull("bankMark") ? ""
											: returnData.optString("bankMark");
							// The raw type letter is kept as-is alongside the label chosen below.
							opReportBankCardInfo.bankCardType = returnData.optString("bankCardType", "");
							// "D" selects the debit label and "C" the credit label. Any other
							// bankCardType leaves cardType unset.
							if("D".equals(returnData.optString("bankCardType", "")))
								opReportBankCardInfo
											.cardType = MyApp.getInstance().getResources()
												.getString(R.string.bound_card_type_debit);
							else if("C".equals(returnData.optString("bankCardType", "")))
								opReportBankCardInfo
											.cardType = MyApp.getInstance().getResources()
												.getString(R.string.bound_card_type_credit);	
					} catch (JSONException e) {
						// Parse errors are only logged; onBankCardInfo still runs below with
						// whatever fields were set before the failure.
						WalletLogger.logWarning("error:" + e.getMessage());
						e.printStackTrace();
					}
					onBankCardInfo(opReportBankCardInfo);
				}
				}
			}else{
				onBankCardRequestFailed(resultCode, result, connId);
			}
		}
	}

	/**
	 * The caller builds openPayMap; id 112 routes the reply to OpenPaymentListener's open-payment
	 * branch, and the fixed text is the dialog message.
	 */
	public static void requestOpenPayment(Activity mActivity,
			OpenPaymentListener listener, HashMap<String, String> openPayMap) {
		AppConfig.getInstance().sendRequestWithDialog(mActivity,
				listener, 112, openPayMap,
				"正在发送请求..");
	}
	/**
	 * Sent without a dialog; id 103 routes the reply to the check-code branch.
	 */
	public static void requestCheckCode(Activity mActivity, OpenPaymentListener listener, HashMap<String, String> checkCodeMap){
		AppConfig.getInstance().sendRequest(mActivity, listener, 103,
				checkCodeMap);
	}
	/**
	 * 111 is the only id BankCardInfoListener parses.
	 */
	public static void requestBankCardInfo(Activity mActivity, BankCardInfoListener listener, HashMap<String, String> reportBankCardMap){
		AppConfig.getInstance().sendRequestWithDialog(mActivity, listener, 111, reportBankCardMap,
				"正在获取银行卡信息，请稍候..");
	}
	/**
	 * Builds the same card list query as AccountRequest.queryBankCards with businessType "01", the
	 * recharge code, but takes the activity and listener from the OpenPaymentListener's
	 * getActivity and getBankCardListener overrides.
	 */
	private static void queryRechargeBankCards(OpenPaymentListener mOPOL) {
		HashMap<String, String> requestData = new HashMap<String, String>();
		requestData.put("clientId",
				AppUtils.getDeviceId(MyApp.getInstance()));
		requestData.put("operationType",
				AppConfig.getOperationName(119));
		requestData.put("businessType",
				"01");
		AccountRequest.BankCardListListener getRechargeBankCards = mOPOL.getBankCardListener();
		AppConfig.getInstance().sendRequest(mOPOL.getActivity(), getRechargeBankCards,
				119, requestData);
	}
}
