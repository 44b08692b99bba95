package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * 网络请求回调
 *
 */
public interface ResultCallback {
	/**
	 * 网络请求完结回调
	 *
	 * @param aCommand 请求命令
	 * @param aData 数据Response
	 * @param aErrno error code
	 */
	<T> void onResult(int aCommand, T aData, int aErrno);
}
