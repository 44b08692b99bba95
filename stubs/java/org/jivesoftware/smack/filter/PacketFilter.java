package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the modified smack client library: decides which incoming packets a
 * PacketListener gets.
 */
public interface PacketFilter {
    boolean accept(Packet packet);
}
