/*
 * Keeps one XMPP connection per app, built from a host and port stored in preferences, and runs
 * connection work (connect, login, token fetch, teardown) one task at a time on the notification
 * service's executor. submitTask either runs a task at once or queues it; every task must finish
 * by calling runNextTask, which starts the next queued task and balances the counter that
 * submitTask raised. connect() queues ConnectTask then LoginTask when login credentials exist, and
 * otherwise queues a token request whose HTTP callback builds the credentials and calls connect
 * again. A successful login registers the packet listeners and broadcasts success; login failures
 * lead either to a fresh token or to the reconnection thread. The disconnected flag, set and
 * cleared under a lock, makes requested connects do nothing after disconnectSession until
 * connect(false) clears it.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.garnonia.zhifu.wallet.activity.bean.ConnectionInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.LoginListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONObject;

/**
 * 管理Xmpp链接的类，负责创建链接，断开链接，连接，登录,提供xmpp连接状态
 * 重连方式：在LoginTask中重连。在ReconnectionThread中重连
 */
public class XmppConnectionManager {
    /**
     * Its value is appended to the name of each reconnection thread that startReconnect starts.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger(0);

    private Context context;

    /**
     * Read once in the constructor; an empty string when the preference is absent. ConnectTask
     * uses it only when it first creates the connection.
     */
    private String host;

    /**
     * Falls back to 5222 when the preference is absent.
     */
    private int port;

    /**
     * Runs every queued task; shut down by disconnectSession. Its submit can return null, which
     * submitTask and runNextTask handle by decrementing the counter at once.
     */
    private NotificationService.TaskExecutor executor;

    /**
     * Raised once per submitTask and lowered once per finished or unsubmittable task, so it counts
     * tasks queued or running.
     */
    private NotificationService.TaskCounter taskTracker;

    private SharedPreferences prefs;

    /**
     * Serialises connect and disconnectSession so the disconnected flag and the submitted tasks
     * stay consistent.
     */
    private ReentrantLock lock;

    /**
     * Pending tasks in FIFO order; its monitor also guards taskRunning and currentTask.
     */
    private List<Runnable> taskQueue;

    /**
     * True from a task's submission until that task calls runNextTask; while true, new tasks wait
     * in the queue.
     */
    private boolean taskRunning = false;

    /**
     * Replaced by a fresh thread in startReconnect once the old one has ended, because a Java
     * Thread can be started only once.
     */
    private ReconnectionThread reconnectThread;

    private ConnectionListener connectionListener;

    private LoginListener loginListener;

    private PacketListener extPacketListener;

    private MessagePacketListener messageListener;

    private PresencePacketListener presenceListener;

    private IqPacketListener iqListener;

    private Future<?> currentTask;

    /**
     * Created by the no-argument constructor, so it posts to the looper of the thread that built
     * this manager.
     */
    private Handler handler;

    /**
     * Credentials for login; null means a token must be fetched before a login can be attempted.
     * Volatile because executor threads and callbacks read it.
     */
    private volatile LoginPacket loginPacket;

    /**
     * Created lazily by ConnectTask and kept across reconnects.
     */
    private volatile XMPPConnection connection;

    /**
     * Set by disconnectSession and cleared by connect; while set, connect(true) and startReconnect
     * do nothing.
     */
    private AtomicBoolean disconnected = new AtomicBoolean(false);

    public static XmppConnectionManager instance;

    /**
     * Allows at most one ReacquireTokenTask to be queued or in flight; each exit path of that task
     * clears it.
     */
    private AtomicBoolean tokenRequesting = new AtomicBoolean(false);

    /**
     * Listeners are created once here so the same objects can later be added to and removed from
     * the connection.
     */
    private XmppConnectionManager(NotificationService notificationService) {
        this.context = notificationService;
        this.executor = notificationService.getTaskExecutor();
        this.taskTracker = notificationService.getTaskCounter();

        this.prefs = notificationService.getPreferences();
        host = prefs.getString("XMPP_HOST", "");
        port = prefs.getInt("XMPP_PORT", 5222);

        connectionListener = new ConnectionEventListener(this);

        // Runs after a successful login: records the JID, attaches the packet listeners, starts
        // keep-alive and broadcasts success. A keep-alive failure is only logged, and the
        // broadcast is still sent.
        loginListener = new LoginListener() {
            @Override
            public void loginSuccessful(LoginPacket resp) {
                WalletLogger.logDebug("XMPP login successful");
                AppState.getInstance().setCurrentJid(getConnection().getUser());
                registerListeners();
                try {
                    // Goes through the static instance, which getInstance has set by the time any
                    // login can happen.
                    instance.getConnection().startKeepAliveThread();
                } catch (Exception e) {
                    WalletLogger.logException("LoginListener", e);
                }

                // 发送登录成功广播
                Intent intent = new Intent("xmpp_connection_successful");
                LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(intent);
            }
        };

        extPacketListener = new ExtPacketListener(this);
        messageListener = new MessagePacketListener(this);
        presenceListener = new PresencePacketListener(this);
        iqListener = new IqPacketListener(this);

        handler = new Handler();

        taskQueue = new ArrayList<Runnable>();

        reconnectThread = new ReconnectionThread(this);

        lock = new ReentrantLock();
    }

    /**
     * Returns null while no instance exists and the service is null. The first non-null service
     * creates the singleton, the static instance field that the login listener and startReconnect
     * use.
     */
    public static XmppConnectionManager getInstance(final NotificationService notificationService) {
        if (instance == null) {
            synchronized (XmppConnectionManager.class) {
                if (notificationService != null) {
                    instance = new XmppConnectionManager(notificationService);
                } else {
                    instance = null;
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * requestConnection true is a caller's request that is ignored after disconnectSession; the
     * token callback passes false to override that. For example, after disconnect(), connect(true)
     * returns at once while connect(false) queues work and clears the flag.
     */
    public void connect(boolean requestConnection) {
        try {
            lock.lock();
            if (disconnected.get() && requestConnection) {
                return;
            }
            WalletLogger.logDebug("connect()...");
            // With credentials, connect and login are queued in that order; without them a token
            // fetch is queued, and its callback calls connect(false) again.
            if (loginPacket != null) {
                submitLoginTasks();
            } else {
                requestToken();
            }
            // Cleared even though the work is only queued, so later startReconnect calls are
            // honoured.
            disconnected.set(false);
        } finally {
            lock.unlock();
        }
    }

    public void disconnect() {
        disconnectSession(false);
    }

    /**
     * kickOut true skips the server logout and only drops the socket; setLoginAuth uses it when
     * replacing credentials. A second call returns early because the flag is already set.
     */
    public void disconnectSession(boolean kickOut) {
        try {
            lock.lock();
            if (disconnected.get()) {
                return;
            }
            WalletLogger.logDebug("disconnect()...");
            // Listeners are removed first, so no packets reach them while the teardown task waits
            // its turn.
            unregisterListeners();
            terminatePersistentConnection(kickOut);
            executor.shutdown();
            if (reconnectThread.isAlive()) {
                reconnectThread.cancel();
            }
            // Set last; from here connect(true) and startReconnect are ignored.
            disconnected.set(true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The teardown goes through the task queue, so it runs only after any connect or login task
     * already queued.
     */
    public void terminatePersistentConnection(final boolean kickOut) {
        WalletLogger.logDebug("terminatePersistentConnection()...");
        Runnable runnable = new Runnable() {
            private XmppConnectionManager manager = XmppConnectionManager.this;

            @Override
            public void run() {
                if (manager.isConnected()) {
                    WalletLogger.logDebug("terminatePersistentConnection()... run()");
                    if (!kickOut) {
                        manager.getConnection().logOut();
                    }
                    manager.getConnection().disconnect();
                }

                // Called on every path, connected or not, so the queue slot is always released.
                manager.runNextTask();
            }
        };
        submitTask(runnable);
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public LoginPacket getLoginAuth() {
        return this.loginPacket;
    }

    /**
     * A different packet, including null, ends a live session without server logout and clears the
     * credentials held by the connection. The same packet, or any packet while not connected, is
     * simply stored.
     */
    public void setLoginAuth(LoginPacket loginPacket) {
        if (loginPacket != this.loginPacket) {
            if (isConnected()) {
                this.disconnectSession(true);
                this.connection.clearLoginAuth();
            }
        }
        this.loginPacket = loginPacket;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * After disconnectSession this does nothing. Otherwise a live thread only has its attempt
     * count reset, and an ended one is replaced and started.
     */
    public void startReconnect() {
        if (!disconnected.get()) {
            synchronized (reconnectThread) {
                if (!reconnectThread.isAlive()) {
                    reconnectThread = new ReconnectionThread(instance);
                    reconnectThread.setName("Xmpp Reconnection Thread " + threadCounter);
                    reconnectThread.start();
                } else {
                    reconnectThread.resetAttempts();
                }
            }
        }
    }

    /**
     * Called after each successful login; each listener receives only packets of the class named
     * in its filter.
     */
    private void registerListeners() {
        connection.addConnectionListener(connectionListener);
        connection.addPacketListener(extPacketListener, new PacketTypeFilter(
                NotificationIQ.class));
        connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
        connection.addPacketListener(iqListener, new PacketTypeFilter(IQ.class));
        connection.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));
    }

    /**
     * The null check covers a disconnect before ConnectTask has ever created a connection.
     */
    private void unregisterListeners() {
        if (connection != null) {
            connection.removePacketListener(extPacketListener);
            connection.removeConnectionListener(connectionListener);
            connection.removePacketListener(messageListener);
            connection.removePacketListener(iqListener);
            connection.removePacketListener(presenceListener);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Each task calls this exactly once when it finishes. Example: A is submitted (count 1, runs)
     * and B is queued (count 2); A finishing submits B and drops the count to 1; B finishing finds
     * the queue empty and drops it to 0.
     */
    public void runNextTask() {
        WalletLogger.logDebug("runTask()...");

        synchronized (taskQueue) {
            this.taskRunning = false;
            this.currentTask = null;
            if (!taskQueue.isEmpty()) {
                Runnable runnable = taskQueue.get(0);
                taskQueue.remove(0);
                this.taskRunning = true;
                this.currentTask = executor.submit(runnable);
                // A null future means the popped task will never run or call back, so its count is
                // released here.
                if (this.currentTask == null) {
                    taskTracker.decrement();
                }
            }
        }
        // Releases the count of the task that just finished.
        taskTracker.decrement();
        WalletLogger.logDebug("runTask()...done");
    }

    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    private boolean isLoggedIn() {
        // A connection can be connected but not yet authenticated; LoginTask then still logs in.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * FIFO order makes LoginTask start only after ConnectTask has called runNextTask.
     */
    private void submitLoginTasks() {
        WalletLogger.logDebug("submitLoginTask()...");
        submitTask(new ConnectTask());
        submitTask(new LoginTask());
    }

    /**
     * The counter is raised before queueing so it already includes the task when runNextTask later
     * decrements it.
     */
    private void submitTask(Runnable runnable) {
        taskTracker.increment();
        synchronized (taskQueue) {
            // Runs immediately only when nothing is queued and nothing is running; otherwise the
            // task waits its turn.
            if (taskQueue.isEmpty() && !taskRunning) {
                taskRunning = true;
                currentTask = executor.submit(runnable);
                if (currentTask == null) {
                    taskTracker.decrement();
                }
            } else {
                taskQueue.add(runnable);
            }
        }
    }

    /**
     * 提交重取token任务（已有请求进行中时不重复提交）
     */
    private void requestToken() {
        if (tokenRequesting.compareAndSet(false, true)) {
            WalletLogger.logDebug("add ReacquireTokenTask");
            submitTask(new ReacquireTokenTask());
        }
    }

    /**
     * When not connected it broadcasts a connecting notice and creates the connection on first
     * use. It connects only if credentials exist, and it always releases the queue slot.
     */
    private class ConnectTask implements Runnable {
        private XmppConnectionManager owner = XmppConnectionManager.this;

        private XmppConnectionManager manager = XmppConnectionManager.this;

        public void run() {
            WalletLogger.logInfo("ConnectTask.run()...");

            if (!manager.isConnected()) {
                // 发送连接xmpp服务器中广播
                Intent intent = new Intent("xmpp_connection");
                LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(intent);

                // Create the configuration for this new connection
                if (manager.getConnection() == null) {
                    ConnectionConfiguration connConfig = new ConnectionConfiguration(owner.host,
                            owner.port);
                    // TLS is required, while SASL and compression are turned off in this
                    // configuration.
                    connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                    connConfig.setSASLAuthenticationEnabled(false);
                    connConfig.setCompressionEnabled(false);
                    XMPPConnection connection = new XMPPConnection(connConfig);
                    connection.setLogEnabled(WalletLogger.debugEnabled);
                    manager.setConnection(connection);
                }
                try {
                    // Without credentials the connection object is created but left unconnected.
                    if (manager.getLoginAuth() != null) {// 有登录信息时才连接
                        // Connect to the server
                        manager.getConnection().connect();
                        WalletLogger.logInfo("XMPP connected successfully");

                        // packet provider
                        ProviderManager.getInstance().addIQProvider("notification",
                                "androidpn:iq:notification", new IqNotificationProvider());
                    }
                } catch (Exception e) {
                    // A connect failure is only logged here; the queued LoginTask still runs next.
                    WalletLogger.logException("XMPP connection failed", e);
                }
                manager.runNextTask();
            } else {
                WalletLogger.logInfo("XMPP connected already");
                manager.runNextTask();
            }
        }
    }

    private class LoginTask implements Runnable {
        private XmppConnectionManager owner = XmppConnectionManager.this;

        private XmppConnectionManager manager = XmppConnectionManager.this;

        public void run() {
            WalletLogger.logInfo("LoginTask.run()...");
            // Login is skipped when the connection is already connected and authenticated.
            if (!manager.isLoggedIn()) {
                try {
                    manager.getConnection().login(manager.getLoginAuth(), owner.loginListener);
                } catch (XMPPException e) {
                    WalletLogger.logDebug("Failed to login to xmpp server. Caused by: "
                            + e.getMessage());
                    // Error code 653, logged here as an expired token, drops the credentials and
                    // queues a new token fetch. Every other failure starts the reconnection
                    // thread.
                    if (e.getXMPPError() != null
                            && e.getXMPPError().getCode() == 653) {
                        WalletLogger.logDebug("token has expired");
                        manager.setLoginAuth(null);
                        owner.requestToken();
                    } else {
                        manager.startReconnect();
                    }
                } catch (Exception e) {
                    WalletLogger.logDebug("Failed to login to xmpp server. Caused by: "
                            + e.getMessage());
                    manager.startReconnect();
                }
                manager.runNextTask();
            } else {
                WalletLogger.logInfo("Logged in already");
                manager.runNextTask();
            }
        }
    }

    /**
     * The queue slot stays occupied after run() sends the request and is released from the
     * callbacks, so no other connection task runs while the token request is pending.
     */
    private class ReacquireTokenTask implements ExtendedResultCallback, Runnable {
        private XmppConnectionManager owner = XmppConnectionManager.this;

        private XmppConnectionManager manager = XmppConnectionManager.this;

        public void run() {
            WalletLogger.logInfo("ReacquireTokenTask.run()...");
            // With no session cookie no request is sent; the flag is cleared and the slot released
            // so later calls can retry.
            if (NetworkManager.getInstance().getCookie() == null) {
                WalletLogger.logDebug("session is null");
                owner.tokenRequesting.compareAndSet(true, false);
                manager.runNextTask();
                return;
            }

            HashMap<String, String> extraParameters = new HashMap<String, String>();
            // The device id is sent as clientId; request tag 126 selects the call made by
            // AppConfig.
            extraParameters.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
            try {
                AppConfig.getInstance().sendRequest(MyApp.getInstance(), this,
                        126, extraParameters);
            } catch (Exception e) {
                WalletLogger.logException("ReacquireTokenTask.run()", e);
                owner.tokenRequesting.compareAndSet(true, false);
                manager.runNextTask();
            }
        }

        @Override
        public <T> void onResult(int actionTag, T responseObj, int reqTag) {
            // Action tag 1024, logged as an expired session, is only logged: no credentials are
            // built and no reconnect is started.
            if (1024 == actionTag) {
                WalletLogger.logDebug("session is expired");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(responseObj.toString());
                    // A response without imTokenInfo changes nothing apart from clearing the flag
                    // and releasing the slot.
                    if (jsonObject != null && jsonObject.has("imTokenInfo")) {
                        ConnectionInfo mIMTokenInfo = new ConnectionInfo(
                                jsonObject.getJSONObject("imTokenInfo"));
                        LoginPacket loginAuth = new LoginPacket();
                        loginAuth.setType(IQ.Type.SET);
                        loginAuth.setCustomid(mIMTokenInfo.getParamOne());
                        loginAuth.setPhone(mIMTokenInfo.getParamTwo());
                        loginAuth.setSourcesys(mIMTokenInfo.getChannelType());
                        loginAuth.setResource("payandroid");
                        loginAuth.setExtention(PushDeviceInfo.buildDeviceXml());
                        loginAuth.setDatetime(mIMTokenInfo.getParamThree());
                        loginAuth.setRn(mIMTokenInfo.getParamFour());
                        loginAuth.setToken(mIMTokenInfo.getToken());
                        // Installing the new packet may end a live session first, which marks it
                        // disconnected; connect(false) clears that and queues connect and login.
                        manager.setLoginAuth(loginAuth);
                        // This task still holds the slot, so ConnectTask and LoginTask are queued
                        // and start only when runNextTask below releases it.
                        manager.connect(false);
                    }
                } catch (Exception e) {
                    WalletLogger.logException("ReacquireTokenTask.onTaskCompleted", e);
                    // A malformed response falls back to the reconnection thread rather than
                    // another token fetch.
                    manager.startReconnect();
                }
            }
            owner.tokenRequesting.compareAndSet(true, false);
            manager.runNextTask();
        }

        @Override
        public void onComplete() {
            manager.runNextTask();
        }

        @Override
        public void onMessage(int resultCode, int connId, String message) {
            owner.tokenRequesting.compareAndSet(true, false);
            manager.startReconnect();
            manager.runNextTask();
        }
    }

}
