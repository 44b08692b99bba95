/*
 * Groups a request id, a map of string parameters and a status string; status starts as an empty
 * string while the id and map stay null until set.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.util.HashMap;

public class RequestData {

	private String requestId;
	private HashMap<String, String> requestMap;

	private  String status="";

	public HashMap<String, String> getRequestMap() {
		return requestMap;
	}

	public void setRequestMap(HashMap<String, String> requestMap) {
		this.requestMap = requestMap;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String id) {
		this.requestId = id;
	}
}
