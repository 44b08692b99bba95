package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Stand-in for the modified smack client library: a failed request, with the server's error when
 * the server answered with one.
 */
public class XMPPException extends Exception {
    private XMPPError error;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMPPException(XMPPError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }
}
