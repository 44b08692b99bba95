package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * 网络请求回调
 *
 */
public interface ResultCallback {
	/**
	 * 网络请求完结回调
	 *
	 * @param resultCode 请求命令
	 * @param result 数据Response
	 * @param connId id of the request
	 */
	<T> void onResult(int resultCode, T result, int connId);
}
