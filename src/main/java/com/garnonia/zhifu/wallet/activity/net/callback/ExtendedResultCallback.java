package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * 网络请求回调：更丰富的消息传递
 *
 */
public interface ExtendedResultCallback extends ResultCallback {
	/**
	 * 发送中间消息
	 *
	 * @param aCommand 请求命令
	 * @param arg1     自定义参数
	 * @param aErrmsg  正常是msg，错误是错误信息
	 */
	void onMessage(int aCommand, int arg1, String aErrmsg);

	/**
	 * 此任务执行了complete
	 */
	void onComplete();
}
