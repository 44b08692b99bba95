package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * 网络请求回调：更丰富的消息传递
 *
 */
public interface ExtendedResultCallback extends ResultCallback {
	/**
	 * 发送中间消息
	 *
	 * @param resultCode 请求命令
	 * @param connId     自定义参数
	 * @param message    正常是msg，错误是错误信息
	 */
	void onMessage(int resultCode, int connId, String message);

	/**
	 * 此任务执行了complete
	 */
	void onComplete();
}
