/*
 * Runs AsyncTask work on the shared thread pool executor on Honeycomb and later, so several tasks
 * can run at once.
 */
package com.elrelix.model;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class AutoTrackerAsynTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public void parallelExecute(Params... params) {
		// Older releases fall back to plain execute.
		if (hasHoneycomb()) {
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}
	public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
