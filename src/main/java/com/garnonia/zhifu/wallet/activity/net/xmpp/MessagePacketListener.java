/*
 * Receives packets and routes them: Message instances go to PacketRouter.dispatchMessage and
 * everything else to dispatchPacket. The packet then goes to the first filter in a static list
 * whose id equals the packet id.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

public class MessagePacketListener implements PacketListener {

	private static Vector<PacketFilter> filters = new Vector<PacketFilter>();

	@SuppressWarnings("unused")
	public MessagePacketListener(XmppConnectionManager xmppManager) {
		// The filter list is static, so constructing any listener clears the filters shared by all
		// instances.
		filters.clear();
	}

	public void processPacket(Packet packet) {
        WalletLogger.logDebug("MessagePacketListener.processPacket()...");

        WalletLogger.logDebug("packet.toXML()=" + packet.toXML());
		if (packet instanceof Message) {
			PacketRouter.getInstance().dispatchMessage((Message)packet);
		} else {
			PacketRouter.getInstance().dispatchPacket(packet);
		}
		
		Iterator<PacketFilter> iterator = filters.iterator();
		while (iterator.hasNext()) {
			PacketFilter f = iterator.next();
			// Only one filter handles each packet; the break stops at the first match.
			if (f.matchesPacketId(packet.getPacketID())) {
				f.handlePacket(packet);
				break;
			}
		}
	}

}
