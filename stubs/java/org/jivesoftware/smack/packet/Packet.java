package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the modified smack client library: the base of every stanza. Each packet gets a
 * fresh id when it is built, so callers can key a reply filter on it before sending. Properties
 * travel as a jivesoftware properties extension, typed so that an Integer comes back an Integer.
 */
public abstract class Packet {
    private static final String ID_PREFIX = randomPrefix();
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String packetID = ID_PREFIX + ID_COUNTER.incrementAndGet();
    private String to;
    private String from;
    private String xmlns;
    private XMPPError error;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    private static String randomPrefix() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.append('-').toString();
    }

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getXmlns() {
        return xmlns;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    /** Values are sent with their type: Integer, Long, Boolean, Double, Float or else a String. */
    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public abstract String toXML();

    /** The id, to and from attributes, each only when set. */
    protected String attributesXML() {
        StringBuilder buf = new StringBuilder();
        if (packetID != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(packetID)).append('"');
        }
        if (to != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
        }
        if (from != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
        }
        return buf.toString();
    }

    /** The properties extension and the error, each only when there is one. */
    protected synchronized String extensionsXML() {
        StringBuilder buf = new StringBuilder();
        if (!properties.isEmpty()) {
            buf.append("<properties xmlns=\"http://www.jivesoftware.com/xmlns/xmpp/properties\">");
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                Object v = e.getValue();
                String type = v instanceof Integer ? "integer" : v instanceof Long ? "long"
                        : v instanceof Boolean ? "boolean" : v instanceof Double ? "double"
                        : v instanceof Float ? "float" : "string";
                buf.append("<property><name>").append(StringUtils.escapeForXML(e.getKey()))
                        .append("</name><value type=\"").append(type).append("\">")
                        .append(StringUtils.escapeForXML(String.valueOf(v))).append("</value></property>");
            }
            buf.append("</properties>");
        }
        if (error != null) {
            buf.append(error.toXML());
        }
        return buf.toString();
    }
}
