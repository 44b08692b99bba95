package com.elrelix.model;

/**
 * 网络请求的回调
 */
public interface OnHttpListener {

	void onHttpStart();

	/**
	 * @param result the answer: a JSONObject for a GET, the answer text for an upload
	 */
	void onHttpFinish(Object result);

	void onHttpError();
}
