/*
 * Listens for mobile data connection changes, logs each new state and asks the NotificationService
 * given at construction to connect each time data reaches the connected state.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * Connects the NotificationService when mobile data comes up.
 */
public class PhoneStateMonitor extends PhoneStateListener {

	private final NotificationService notificationService;

	public PhoneStateMonitor(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		WalletLogger.logDebug("onDataConnectionStateChanged() " + state);
		// CONNECTING, SUSPENDED and DISCONNECTED only reach the log.
		if (state == TelephonyManager.DATA_CONNECTED) {
			notificationService.connect();
		}
	}
}
