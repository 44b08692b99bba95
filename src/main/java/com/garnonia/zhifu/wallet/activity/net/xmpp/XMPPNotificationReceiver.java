/*
 * Broadcast receiver that stores the action of each received intent in the action field, replacing
 * the previous one, and logs it; it does nothing else with the intent.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public final class XMPPNotificationReceiver extends BroadcastReceiver {

	protected String action = null;
	public XMPPNotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WalletLogger.logDebug( "XMPPNotificationReceiver.onReceive()...");

		action = intent.getAction();
		WalletLogger.logDebug("action=" + action);
		
	}
}
