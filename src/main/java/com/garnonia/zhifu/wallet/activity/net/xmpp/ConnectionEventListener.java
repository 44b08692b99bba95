package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.jivesoftware.smack.ConnectionListener;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * Hears when the XMPP connection ends. A stream the server broke is announced with the local
 * broadcast xmpp_connection_interrupted and reconnected through the manager.
 */
public class ConnectionEventListener implements ConnectionListener {

	private final XmppConnectionManager xmppManager;

	public ConnectionEventListener(XmppConnectionManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public void connectionClosed() {
		WalletLogger.logDebug("connectionClosed()...");
	}

	public void connectionClosedOnError(Exception e) {
		WalletLogger.logDebug("connectionClosedOnError()... " + e.getMessage());
		LocalBroadcastManager.getInstance(xmppManager.getContext()).sendBroadcast(
				new Intent("xmpp_connection_interrupted"));
		xmppManager.startReconnect();
	}

	public void reconnectionFailed(Exception e) {
		WalletLogger.logDebug("reconnectionFailed()... " + e.getMessage());
	}
}
