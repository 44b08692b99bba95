package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Stand-in for the modified smack client library: the fork's roster requests. Each call fills in
 * the caller's packet and sends it; the answer comes in as a packet with the same id. The app
 * builds a Roster per call, so a Roster keeps no state of its own.
 */
public class Roster {
    private final Connection connection;

    public Roster(Connection connection) {
        this.connection = connection;
    }

    private void checkConnected() throws XMPPException {
        if (!connection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
    }

    /** A bare name gets the server's domain. */
    private String qualify(String jid) {
        return jid.contains("@") ? jid : jid + "@" + connection.getServiceName();
    }

    /** Asks for the profiles of the users whose type (username, pay, heartid, mobilephone) is value. */
    public void queryUserInfo(RosterPacket packet, String type, String value) throws XMPPException {
        checkConnected();
        packet.setRpType(RosterPacket.RosterPacketType.QUERYUSER);
        packet.setType(IQ.Type.GET);
        packet.setQuery(type, value);
        packet.setFrom(connection.getUser());
        connection.sendPacket(packet);
    }

    /** Sets the user's own profile fields, given as XML elements such as {@code <name>..</name>}. */
    public void changeUserInfo(RosterPacket packet, String userInfoXML) throws XMPPException {
        checkConnected();
        packet.setRpType(RosterPacket.RosterPacketType.CHANGEUSER);
        packet.setType(IQ.Type.SET);
        packet.setUserInfoXML(userInfoXML);
        packet.setFrom(connection.getUser());
        connection.sendPacket(packet);
    }

    /** Puts the user on the roster and asks for a subscription to them. */
    public void createEntry(RosterPacket packet, String user, String name, String[] groups) throws XMPPException {
        checkConnected();
        String jid = qualify(user);
        RosterPacket.Item item = new RosterPacket.Item(jid, name);
        if (groups != null) {
            for (String group : groups) {
                item.addGroupName(group);
            }
        }
        packet.setType(IQ.Type.SET);
        packet.addRosterItem(item);
        packet.setFrom(connection.getUser());
        connection.sendPacket(packet);
        sendSubscribePresence(jid, Presence.Type.subscribe);
    }

    /** Sends a subscription presence (subscribe, subscribed or unsubscribed) to the user. */
    public void sendSubscribePresence(String user, Presence.Type type) throws XMPPException {
        checkConnected();
        Presence presence = new Presence(type);
        presence.setTo(qualify(user));
        presence.setFrom(connection.getUser());
        connection.sendPacket(presence);
    }
}
