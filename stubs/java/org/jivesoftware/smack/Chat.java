package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.Message;

/**
 * Stand-in for the modified smack client library: a conversation with one user or one group.
 * A message keeps the recipient it was given, or gets the chat's; a bare name gets the server's
 * domain (users) or its conference service (groups). The server answers each message with a
 * receipt of the same id from the domain.
 */
public class Chat {
    private final Connection connection;
    private final String participant;
    private final String threadID;

    public Chat(Connection connection, String participant, String threadID) {
        this.connection = connection;
        this.participant = participant;
        this.threadID = threadID;
    }

    public void sendP2PMessage(ChatMessage message) throws XMPPException {
        send(message, Message.Type.chat, "@");
    }

    public void sendGroupMessage(ChatMessage message) throws XMPPException {
        send(message, Message.Type.groupchat, "@conference.");
    }

    private void send(ChatMessage message, Message.Type type, String domainPrefix) throws XMPPException {
        if (!connection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
        String to = message.getTo() != null ? message.getTo() : participant;
        if (!to.contains("@")) {
            to = to + domainPrefix + connection.getServiceName();
        }
        message.setTo(to);
        message.setType(type);
        if (message.getThread() == null) {
            message.setThread(threadID);
        }
        message.setFrom(connection.getUser());
        connection.sendPacket(message);
    }
}
