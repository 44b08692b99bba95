package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the modified smack client library: what the fork's helpers (MultimediaCall,
 * PublicMaster, Roster, Chat) need of a connection. XMPPConnection is the one implementation.
 */
public abstract class Connection {

    /** The server's domain; the host name until the server has named itself. */
    public abstract String getServiceName();

    /** The full jid the server gave at login, or null. */
    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract void sendPacket(Packet packet);
}
