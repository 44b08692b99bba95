package com.garnonia.zhifu.wallet.activity.tool;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: a raw AsyncTask whose subclasses take and return Objects.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseAsyncTask extends AsyncTask {

	/** Cancels the task unless it is null or already finished. */
	public static void cancelTask(BaseAsyncTask task) {
		if (task != null && task.getStatus() != Status.FINISHED) {
			task.cancel(true);
		}
	}
}
