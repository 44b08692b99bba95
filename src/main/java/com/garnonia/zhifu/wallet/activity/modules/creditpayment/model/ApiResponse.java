/*
 * Reads the common resultCode, resultMsg and sessionId fields of a credit payment reply into a
 * small holder, which parseResponse always returns and never leaves null.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于信用支付接口返回的公共字段解析
 * 
 */
public class ApiResponse {

	/**
	 * With empty-string defaults, a field the parser could not read stays "" rather than null.
	 */
	private String resultCode = "";
	private String resultMsg = "";
	private String sessionId = "";

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public static ApiResponse parseResponse(String jsonStr) {
		ApiResponse response = new ApiResponse();
		try {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// The first missing key ends the parse, so a reply without resultMsg keeps its
				// resultCode but leaves the later fields empty.
				response.setResultCode(jsonObj.getString("resultCode"));
				response.setResultMsg(jsonObj.getString("resultMsg"));
				response.setSessionId(jsonObj.getString("sessionId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			// any other failure leaves the default empty fields
		}
		return response;
	}

}
