/*
 * Looks up the currently active network through the system ConnectivityManager.
 */
package com.elrelix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * Null when there is no active network.
	 */
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service also gives null, so callers must check the result before
		// use.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
