package com.elrelix.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * SDK的调试日志
 */
public class TrackerLog {
	private static final String TAG = "elrelix";

	public static void e(String msg) {
		e(TAG, msg);
	}

	/**
	 * An empty tag falls back to the SDK tag; a null message is printed as "null".
	 */
	public static void e(String tag, String msg) {
		Log.e(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
	}
}
