package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the modified smack client library: the error element of a stanza, with its legacy
 * numeric code (653 for an expired login token, 409 for a session taken over by another login).
 */
public class XMPPError {
    private final int code;
    private final String type;
    private final String condition;

    public XMPPError(int code, String type, String condition) {
        this.code = code;
        this.type = type;
        this.condition = condition;
    }

    public int getCode() {
        return code;
    }

    public String getCondition() {
        return condition;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error code=\"").append(code).append('"');
        if (type != null) {
            buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append('"');
        }
        buf.append('>');
        if (condition != null) {
            buf.append('<').append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
        }
        return buf.append("</error>").toString();
    }

    public String toString() {
        return condition == null ? String.valueOf(code) : condition + "(" + code + ")";
    }
}
