/*
 * Receives packets and routes Presence instances to PacketRouter.dispatchPresence; other packet
 * types skip routing. Each packet then goes to the first registered filter with a matching packet
 * id. Filters live in a static copy-on-write list shared by every instance, and the constructor
 * clears it.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

public class PresencePacketListener implements PacketListener {

	private static CopyOnWriteArrayList<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();

	@SuppressWarnings("unused")
	public PresencePacketListener(XmppConnectionManager xmppManager) {
		filters.clear();
	}

	public void processPacket(Packet packet) {
        WalletLogger.logDebug("PresencePacketListener.processPacket()...");

        WalletLogger.logDebug("packet.toXML()=" + packet.toXML());
		if (packet instanceof Presence) {
			PacketRouter.getInstance().dispatchPresence(packet);
		}
		// notify filters
		Iterator<PacketFilter> iterator = filters.iterator();
		// Iterating a snapshot lets a handler call removeFilter during dispatch without a
		// ConcurrentModificationException.
		while (iterator.hasNext()) {
			PacketFilter f = iterator.next();
			if (f.matchesPacketId(packet.getPacketID())) {
				f.handlePacket(packet);
				break;
			}
		}
	}

	public static boolean addFilter(PacketFilter f) {
		return filters.add(f);
	}

	public static void removeFilter(PacketFilter f) {
		for (int i = 0; i < filters.size(); i++)
			if (f.getPacketId().equals(filters.get(i).getPacketId())) {
				filters.remove(i);
				// Stepping back keeps the loop on the element that moved into slot i, so
				// consecutive matches are all removed.
				i--;
			}
	}
}
