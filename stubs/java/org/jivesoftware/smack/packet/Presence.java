package org.jivesoftware.smack.packet;

/**
 * Stand-in for the modified smack client library: a presence stanza (availability, roster
 * subscriptions, and with a muc#user child the group joins and exits, see GroupPresence).
 */
public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribed, error
    }

    private Type type;

    public Presence(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence").append(attributesXML());
        if (type != Type.available) {
            buf.append(" type=\"").append(type).append('"');
        }
        return buf.append('>').append(extensionsXML()).append("</presence>").toString();
    }
}
