/*
 * Two static checks. The first reports whether Android has an active, connected network; the
 * second reports whether the XMPP manager's connection is up.
 */
package com.garnonia.zhifu.wallet.activity.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;

/**
 * 网络与XMPP连接状态
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isXmppConnected() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance((NotificationService) null);
		// A missing manager or connection counts as not connected.
		return manager != null && manager.getConnection() != null && manager.getConnection().isConnected();
	}
}
