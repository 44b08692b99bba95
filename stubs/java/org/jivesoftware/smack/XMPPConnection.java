package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import android.util.Log;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RequestTokenIQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in for the modified smack client library: one XMPP client connection over a plain TCP
 * socket. It writes each packet's toXML() (PacketWriter), reads the server's stanzas into packets
 * (PacketReader) and hands them to the listeners whose filters accept them, on one listener
 * thread. The fork logs in with a paic:iq:login packet (the IM token from the wallet server)
 * instead of SASL; after a successful login it asks for the roster and sends its presence, which
 * lets the server deliver what was stored while the user was offline.
 */
public class XMPPConnection extends Connection {
    private static final long REPLY_TIMEOUT_MS = 30000;

    private final ConnectionConfiguration config;
    final PacketWriter packetWriter = new PacketWriter(this);
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final Map<PacketListener, PacketFilter> packetListeners = new LinkedHashMap<PacketListener, PacketFilter>();
    private final Map<String, BlockingQueue<Packet>> collectors = new ConcurrentHashMap<String, BlockingQueue<Packet>>();

    private volatile String serviceName;
    private volatile String user;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean logEnabled;
    private Socket socket;
    private ExecutorService listenerExecutor;
    private Roster roster;

    public XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
        this.serviceName = config.getHost();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUser() {
        return user;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    void log(String direction, String xml) {
        if (logEnabled) {
            Log.d("SMACK", direction + ": " + xml);
        }
    }

    /** Opens the socket and the stream; the server's stream header names the domain. */
    public synchronized void connect() throws XMPPException {
        if (connected) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(config.getHost(), config.getPort()), 10000);
            s.setSoTimeout(10000);
            Writer writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
            writer.write("<stream:stream to=\"" + StringUtils.escapeForXML(config.getHost())
                    + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
            writer.flush();
            PacketReader reader = new PacketReader(this,
                    new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")));
            String domain = reader.readStreamHeader();
            s.setSoTimeout(0);
            if (domain != null) {
                serviceName = domain;
            }
            socket = s;
            listenerExecutor = Executors.newSingleThreadExecutor();
            connected = true;
            packetWriter.start(writer);
            reader.start();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new XMPPException("Could not connect to " + config.getHost() + ":" + config.getPort(), e);
        }
    }

    public void disconnect() {
        shutdown(null);
    }

    /** Called by the reader when the stream ended; an end the app asked for was handled already. */
    void readerStopped(Exception error) {
        shutdown(error == null ? new XMPPException("The server closed the stream") : error);
    }

    private void shutdown(final Exception error) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
            authenticated = false;
        }
        packetWriter.shutdown(error == null);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        // told after the packets that came before the end
        listenerExecutor.execute(new Runnable() {
            public void run() {
                for (ConnectionListener listener : connectionListeners) {
                    if (error == null) {
                        listener.connectionClosed();
                    } else {
                        listener.connectionClosedOnError(error);
                    }
                }
            }
        });
        listenerExecutor.shutdown();
    }

    public void sendPacket(Packet packet) {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        String xml = packet.toXML();
        log("SENT", xml);
        packetWriter.send(xml);
    }

    /** Sends the packet and waits for the reply with its id; null when none came in time. */
    private Packet sendAndWait(Packet packet) throws XMPPException {
        BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
        collectors.put(packet.getPacketID(), queue);
        try {
            sendPacket(packet);
            return queue.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new XMPPException("Interrupted while waiting for the server", e);
        } finally {
            collectors.remove(packet.getPacketID());
        }
    }

    void processPacket(final Packet packet) {
        BlockingQueue<Packet> collector = collectors.get(packet.getPacketID());
        if (collector != null) {
            collector.add(packet);
        }
        try {
            listenerExecutor.execute(new Runnable() {
                public void run() {
                    List<Map.Entry<PacketListener, PacketFilter>> snapshot;
                    synchronized (packetListeners) {
                        snapshot = new ArrayList<Map.Entry<PacketListener, PacketFilter>>(packetListeners.entrySet());
                    }
                    for (Map.Entry<PacketListener, PacketFilter> e : snapshot) {
                        if (e.getValue() == null || e.getValue().accept(packet)) {
                            try {
                                e.getKey().processPacket(packet);
                            } catch (RuntimeException ex) {
                                Log.w("SMACK", "packet listener failed", ex);
                            }
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // closed meanwhile
        }
    }

    /** Adding a listener again replaces its filter, so it never gets a packet twice. */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        synchronized (packetListeners) {
            packetListeners.put(listener, filter);
        }
    }

    public void removePacketListener(PacketListener listener) {
        synchronized (packetListeners) {
            packetListeners.remove(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Sends the login packet and waits for its answer. An error answer is thrown with the
     * server's error (653: the token has expired). On success the user is the jid the server
     * gave; the listener hears of it before the roster request and the presence go out.
     */
    public void login(LoginPacket loginPacket, LoginListener listener) throws XMPPException {
        if (!connected) {
            throw new XMPPException("Not connected to server.");
        }
        loginPacket.setTo(serviceName);
        Packet reply = sendAndWait(loginPacket);
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        }
        if (!(reply instanceof IQ) || ((IQ) reply).getType() == IQ.Type.ERROR) {
            if (reply.getError() != null) {
                throw new XMPPException(reply.getError());
            }
            throw new XMPPException("Login refused");
        }
        LoginPacket result = (LoginPacket) reply;
        user = result.getJid();
        authenticated = true;
        if (listener != null) {
            listener.loginSuccessful(result);
        }
        sendPacket(new RosterPacket());
        sendPacket(new Presence(Presence.Type.available));
    }

    /** Leaves the session: tells the server the user is gone. disconnect() closes the stream. */
    public void logOut() {
        if (connected && authenticated) {
            sendPacket(new Presence(Presence.Type.unavailable));
        }
        authenticated = false;
    }

    /** Forgets the login this connection made: no user until the next login. */
    public void clearLoginAuth() {
        user = null;
        authenticated = false;
    }

    /** Sends a space every 30 seconds while the stream is open. */
    public void startKeepAliveThread() {
        packetWriter.startKeepAlive();
    }

    /** Asks the server for an upload token or a download URL; the answer is a RequestTokenIQ. */
    public void getFileToken(RequestTokenIQ packet, RequestTokenIQ.RequestItem item) throws XMPPException {
        if (!connected) {
            throw new XMPPException("Not connected to server.");
        }
        packet.setrItem(item);
        packet.setType(IQ.Type.GET);
        packet.setFrom(user);
        packet.setTo(serviceName);
        sendPacket(packet);
    }

    public synchronized Roster getRoster() {
        if (roster == null) {
            roster = new Roster(this);
        }
        return roster;
    }
}
