package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * Follows the network for the NotificationService: connects when a network comes up, and drops
 * the session, marking a reconnect pending, when it goes away.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final NotificationService notificationService;

	public ConnectivityReceiver(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			WalletLogger.logDebug("Network connected");
			notificationService.connect();
		} else {
			WalletLogger.logDebug("Network unavailable");
			NotificationService.markReconnectPending();
			notificationService.reconnect();
		}
	}
}
