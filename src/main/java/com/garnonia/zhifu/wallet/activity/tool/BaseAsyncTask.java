package com.garnonia.zhifu.wallet.activity.tool;

import android.os.AsyncTask;

/**
 * 后台任务基类：参数、进度和结果都是Object，子类实现doInBackground。
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {

	/**
	 * 取消任务；task为null或已结束时什么也不做。
	 */
	public static void cancelTask(BaseAsyncTask task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}
}
