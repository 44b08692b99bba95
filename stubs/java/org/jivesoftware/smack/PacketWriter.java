package org.jivesoftware.smack;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.VideoTalkIQ;

/**
 * Stand-in for the modified smack client library: writes the connection's outgoing XML on its own
 * thread, in the order it was queued, and runs the timed senders: the whitespace keep-alive and
 * the fork's video-call heartbeat (a paic:iq:videotalk heartbeat IQ with the call's session, until
 * the call's bye is sent or received).
 */
public class PacketWriter {
    private static final String END = new String("</stream:stream>");
    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int HEARTBEAT_SECONDS = 10;

    private final XMPPConnection connection;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    private Thread thread;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> heartbeat;
    private String heartbeatSession;

    PacketWriter(XMPPConnection connection) {
        this.connection = connection;
    }

    synchronized void start(final Writer writer) {
        queue.clear();
        timer = Executors.newSingleThreadScheduledExecutor();
        thread = new Thread("Smack Packet Writer") {
            public void run() {
                try {
                    while (true) {
                        String xml = queue.take();
                        writer.write(xml);
                        writer.flush();
                        if (xml == END) {
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    // shut down without draining
                } catch (IOException e) {
                    // the socket is gone; the reader reports it
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    void send(String xml) {
        queue.add(xml);
    }

    /** Ends the stream: after what is queued when drain is true, at once otherwise. */
    synchronized void shutdown(boolean drain) {
        if (thread == null) {
            return;
        }
        timer.shutdownNow();
        heartbeat = null;
        queue.add(END);
        try {
            if (drain) {
                thread.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread.interrupt();
        thread = null;
    }

    synchronized void startKeepAlive() {
        if (timer != null) {
            timer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    queue.add(" ");
                }
            }, KEEP_ALIVE_SECONDS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** Sends a heartbeat for the call session now and every ten seconds until stopped. */
    public synchronized void startVideoHeartBeatProcess(final String sid) {
        stopVideoHeartBeatProcess();
        if (timer == null) {
            return;
        }
        heartbeatSession = sid;
        heartbeat = timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (!connection.isConnected()) {
                    return;
                }
                VideoTalkIQ iq = new VideoTalkIQ(VideoTalkIQ.ActionType.heartbeat);
                iq.setType(IQ.Type.SET);
                iq.setHbItem(new VideoTalkIQ.HeartBeatItem(sid));
                iq.setFrom(connection.getUser());
                iq.setTo(connection.getServiceName());
                connection.sendPacket(iq);
            }
        }, 0, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stopVideoHeartBeatProcess() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }

    /** A bye came in for this call session: its heartbeat ends. */
    synchronized void stopVideoHeartBeatProcess(String sid) {
        if (sid != null && sid.equals(heartbeatSession)) {
            stopVideoHeartBeatProcess();
        }
    }
}
