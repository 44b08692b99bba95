package org.jivesoftware.smack;

/**
 * Stand-in for the modified smack client library: where to connect. This stand-in speaks plain
 * XML over TCP (the stand-in server is on loopback): it keeps the security, SASL and compression
 * settings the app makes but does no TLS, SASL or compression; the fork logs in with its own
 * paic:iq:login packet.
 */
public class ConnectionConfiguration {

    public enum SecurityMode {
        required
    }

    private final String host;
    private final int port;
    private SecurityMode securityMode;
    private boolean saslAuthenticationEnabled = true;
    private boolean compressionEnabled;

    public ConnectionConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        this.saslAuthenticationEnabled = enabled;
    }

    public void setCompressionEnabled(boolean enabled) {
        this.compressionEnabled = enabled;
    }
}
