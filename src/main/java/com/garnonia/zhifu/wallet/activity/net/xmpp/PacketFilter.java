package com.garnonia.zhifu.wallet.activity.net.xmpp;

import org.jivesoftware.smack.packet.Packet;

public abstract class PacketFilter {

	private String packetId;

	/**
	 * packetId must not be null, because matchesPacketId calls equals on it.
	 */
	public PacketFilter(String packetId) {
		this.packetId = packetId;
	}

	public String getPacketId() { return packetId; }
	
	/**
	 * A null argument returns false.
	 */
	public boolean matchesPacketId(String packetId) { 
		return this.packetId.equals(packetId); 
	}

	/**
	 * Process the next packet sent to this packet listener.
	 * 
	 * @param packet the next packet.
	 */
	public abstract void handlePacket(Packet packet);
}
