package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the modified smack client library: accepts the packets of one class and its
 * subclasses.
 */
public class PacketTypeFilter implements PacketFilter {
    private final Class<?> type;

    public PacketTypeFilter(Class<?> type) {
        this.type = type;
    }

    public boolean accept(Packet packet) {
        return type.isInstance(packet);
    }
}
