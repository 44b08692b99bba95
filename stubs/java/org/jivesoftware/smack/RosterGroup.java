package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupMessage;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Stand-in for the modified smack client library: the fork's group (muc) requests. Groups live on
 * the server's conference service; a group id without '@' is completed to
 * id@conference.domain, lower-cased, which is also the key of the members map in a member answer.
 * Each call fills in the caller's packet and sends it; answers come in with the same id.
 */
public class RosterGroup {
    private final XMPPConnection connection;

    public RosterGroup(XMPPConnection connection) {
        this.connection = connection;
    }

    private void checkConnected() throws XMPPException {
        if (!connection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
    }

    private String conference() {
        return "conference." + connection.getServiceName();
    }

    /** The group's full, lower-case jid. */
    public String isValid(String groupId) {
        String id = groupId.toLowerCase();
        return id.contains("@") ? id : id + "@" + conference();
    }

    /** The user's name in a group: the local part of their jid. */
    private String ownNick() {
        String user = connection.getUser();
        return user == null ? "" : user.substring(0, user.indexOf('@') < 0 ? user.length() : user.indexOf('@'));
    }

    public void getGroupList(GroupIQPacket packet, String userId) throws XMPPException {
        checkConnected();
        packet.setGPType(GroupIQPacket.GroupPacketType.GETGROUPLIST);
        packet.setUserId(userId);
        packet.setType(IQ.Type.GET);
        packet.setTo(conference());
        connection.sendPacket(packet);
    }

    /** fields names the member details wanted, joined by ';' (e.g. "MobilePhone;AlbumUrl;Name;RealName"). */
    public void getGroupMember(GroupIQPacket packet, String groupId, String fields) throws XMPPException {
        checkConnected();
        packet.setGPType(GroupIQPacket.GroupPacketType.GETGROUPMEMBER);
        packet.setMucItemForQuery(new GroupIQPacket.MucItem(isValid(groupId), fields));
        packet.setType(IQ.Type.GET);
        packet.setTo(isValid(groupId));
        connection.sendPacket(packet);
    }

    /**
     * Asks the conference service for a new group (the node request); when it answers with the
     * group's id, enters the group with the presence under the name given (the app gives the
     * user's own), which makes the user its owner.
     */
    public void createGroup(GroupIQPacket packet, final GroupPresence presence, GroupIQPacket.NodeRequestItem item,
            String name) throws XMPPException {
        checkConnected();
        packet.setGPType(GroupIQPacket.GroupPacketType.BEFORECREATEGROUP);
        packet.setNodeItem(item);
        packet.setType(IQ.Type.SET);
        packet.setTo(conference());
        final String id = packet.getPacketID();
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet reply) {
                connection.removePacketListener(this);
                GroupIQPacket answer = reply instanceof GroupIQPacket ? (GroupIQPacket) reply : null;
                if (answer != null && answer.getType() == IQ.Type.RESULT && answer.getNodeItem() != null
                        && connection.isConnected()) {
                    presence.setTo(isValid(answer.getNodeItem().getNodeName()) + "/"
                            + (name == null || name.length() == 0 ? ownNick() : name));
                    presence.setFrom(connection.getUser());
                    connection.sendPacket(presence);
                }
            }
        }, new PacketFilter() {
            public boolean accept(Packet reply) {
                return id.equals(reply.getPacketID()) && reply instanceof IQ;
            }
        });
        connection.sendPacket(packet);
    }

    /** setting is the room form's fields (jabber:x:data field elements). */
    public void setGroupSetting(GroupIQPacket packet, String groupId, String setting) throws XMPPException {
        checkConnected();
        packet.setGPType(GroupIQPacket.GroupPacketType.SETSETTING);
        packet.setGroupSetting(setting);
        packet.setType(IQ.Type.SET);
        packet.setTo(isValid(groupId));
        connection.sendPacket(packet);
    }

    public void exitGroup(GroupPresence presence, String groupId) throws XMPPException {
        checkConnected();
        presence.setType(Presence.Type.unavailable);
        presence.setTo(isValid(groupId) + "/" + ownNick());
        presence.setFrom(connection.getUser());
        connection.sendPacket(presence);
    }

    public void inviteFriendToGroup(GroupMessage message, String groupId, GroupMessage.InviteItem item)
            throws XMPPException {
        checkConnected();
        message.setGmType(GroupMessage.GroupMessageType.INVITE);
        message.setInviteItem(item);
        message.setTo(isValid(groupId));
        message.setFrom(connection.getUser());
        connection.sendPacket(message);
    }

    /** Enters a group the user was invited to, under the given nickname. */
    public void agreeToJoinGroup(GroupPresence presence, String groupId, String nickName) throws XMPPException {
        checkConnected();
        presence.setType(Presence.Type.available);
        presence.setTo(isValid(groupId) + "/" + (nickName == null || nickName.length() == 0 ? ownNick() : nickName));
        presence.setFrom(connection.getUser());
        connection.sendPacket(presence);
    }
}
