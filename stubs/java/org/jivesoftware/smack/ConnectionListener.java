package org.jivesoftware.smack;

/**
 * Stand-in for the modified smack client library: told when the connection ends. This core
 * does not reconnect by itself, so reconnectionFailed only comes from the app's own reconnect
 * thread.
 */
public interface ConnectionListener {

    /** The app closed the connection. */
    void connectionClosed();

    /** The stream broke or the server closed it. */
    void connectionClosedOnError(Exception e);

    void reconnectionFailed(Exception e);
}
