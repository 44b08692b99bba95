package com.garnonia.zhifu.wallet.activity.net.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * Gets the push notifications (NotificationIQ) and logs them; the app shows none of its own.
 */
public class ExtPacketListener implements PacketListener {

	@SuppressWarnings("unused")
	public ExtPacketListener(XmppConnectionManager xmppManager) {
	}

	public void processPacket(Packet packet) {
		WalletLogger.logDebug("NotificationIQ: " + packet.toXML());
	}
}
