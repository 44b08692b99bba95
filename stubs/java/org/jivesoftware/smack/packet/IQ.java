package org.jivesoftware.smack.packet;

/**
 * Stand-in for the modified smack client library: an info/query stanza. Subclasses write their
 * child element in getChildElementXML.
 */
public abstract class IQ extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    public abstract String getChildElementXML();

    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq").append(attributesXML());
        buf.append(" type=\"").append(getType()).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        return buf.append(extensionsXML()).append("</iq>").toString();
    }
}
