/*
 * Receives IQ packets, hands each one to the shared PacketRouter, logs the node name of group
 * replies, then gives the packet to at most one PacketFilter whose id matches. The filter list is
 * static, so addFilter and removeFilter change the list every listener instance reads, and
 * constructing a new listener empties it.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.Packet;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

public class IqPacketListener implements PacketListener {

	private static CopyOnWriteArrayList<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();

	@SuppressWarnings("unused")
	public IqPacketListener(XmppConnectionManager xmppManager) {
		filters.clear();
	}

	public void processPacket(Packet packet) {
		WalletLogger.logDebug("IQPacketListener.processPacket()...");

		WalletLogger.logDebug("packet.toXML()=" + packet.toXML());
		PacketRouter.getInstance().dispatchIq(packet);
	
		if(packet instanceof GroupIQPacket){
			GroupIQPacket groupIq = (GroupIQPacket)packet;
			if(groupIq.getNodeItem() != null){
				WalletLogger.logInfo("created group name:" +
						groupIq.getNodeItem().getNodeName());
				WalletLogger.logInfo("created group packet id:" +
						groupIq.getPacketID());
			}
		}
		
		// notify filters
		Iterator<PacketFilter> iterator = filters.iterator();
		// The first filter matching the packet id wins, so later filters with the same id are not
		// called. The copy-on-write iterator walks a snapshot of the list.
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
				// Every filter with an equal id is removed; i-- keeps the index on the element
				// that slides into the removed slot.
				filters.remove(i--);
			}
	}

	

}
