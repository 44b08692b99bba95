package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the modified smack client library: gets the incoming packets its filter accepts,
 * one at a time and in arrival order, on the connection's listener thread.
 */
public interface PacketListener {
    void processPacket(Packet packet);
}
