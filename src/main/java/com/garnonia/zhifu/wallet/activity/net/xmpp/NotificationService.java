package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.LoginPacket;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * Service that owns the XMPP connection. Start, connect and reconnect work runs on one background
 * thread, so these steps never overlap and run in the order they were submitted.
 */
public class NotificationService extends Service {
	
	
	/**
	 * These are static so that setLoginPacket can store credentials before the service exists;
	 * onCreate then hands them to the manager.
	 */
	private static XmppConnectionManager xmppManager = null;
	private static LoginPacket loginPacket = null;
	/**
	 * Set by markReconnectPending. doStop reads it to choose between
	 * terminatePersistentConnection(true) and disconnect, then clears it.
	 */
	private static AtomicBoolean reconnectPending = new AtomicBoolean(false);
	
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	private PhoneStateListener phoneStateListener = new PhoneStateMonitor(this);
	private SharedPreferences preferences;
	private TelephonyManager telephonyManager;	
	private volatile ExecutorService executor = null;

	
	private TaskExecutor taskExecutor;
	public class TaskExecutor { 
		final NotificationService service;
		
		public TaskExecutor(NotificationService notificationService) { this.service = notificationService; }
		
        /**
         * A shut-down executor rejects new tasks, so a fresh one is built first. A null task
         * submits nothing and returns null.
         */
        public Future submit(Runnable task) {
        	Future result = null;
        	if (service.getExecutor().isTerminated() || service.getExecutor().isShutdown())
        		service.createExecutor(); // the ExecutorService must be recreated before submitting Task for execution 
        	if (task != null) 
        		result = service.getExecutor().submit(task);
        	return result;
        }
        
        /**
         * After this call, the next submit builds a new executor instead of failing.
         */
        public void shutdown() { 
        	service.getExecutor().shutdown(); 
        }
	}
	
	
	private TaskCounter taskCounter;
	/**
	 * Both increment and decrement change count while holding the lock of the service's
	 * TaskCounter.
	 */
	public class TaskCounter { 
		final NotificationService service;
		
	    public int count = 0;
	    
	    public TaskCounter(NotificationService notificationService) { this.service = notificationService; }
	    
	    public void increment() { 
	    	synchronized (service.getTaskCounter()) { 
	    		service.getTaskCounter().count++;
	        	WalletLogger.logDebug("Incremented task count to " + count);	    		
	    	}
	    }
	    
	    public void decrement() { 
	    	synchronized (service.getTaskCounter()) { 
	    		service.getTaskCounter().count--;
	        	WalletLogger.logDebug("Decremented task count to " + count);
	    	}
	    }
	}
	
	

	public NotificationService() {
		// The executor is built here, before onCreate, so onStart always has one to submit to.
		createExecutor();
		taskExecutor = new TaskExecutor(this);
		taskCounter = new TaskCounter(this);
	}
	
	@Override
	public void onCreate() {
		WalletLogger.logDebug( "onCreate()...");
	
		preferences = getSharedPreferences("xmpp_preferences", MODE_PRIVATE);
		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		xmppManager = XmppConnectionManager.getInstance(this);
		// Applies any packet stored earlier by setLoginPacket. This may be null.
		xmppManager.setLoginAuth(loginPacket);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		WalletLogger.logDebug("onStart()...");
		
		// Do all the real work of 'starting' in a background thread
		taskExecutor.submit(new Runnable() { public void run() { doStart(); } });
	}
	
	@Override
	public void onDestroy() {
		WalletLogger.logDebug("onDestroy()...");
		
		doStop();
		taskExecutor.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		WalletLogger.logDebug("onBind()...");
		return null;
	}
	
	@Override
	public void onRebind(Intent intent) {
		WalletLogger.logDebug("onRebind()...");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		WalletLogger.logDebug("onUnbind()...");
		// always return true so we get onRebind() when clients rebind
		return true;
	}
	
	

	public static Intent createServiceIntent() {
		return new Intent(MyApp.getInstance(), NotificationService.class);
	}

	
	/**
	 * If a manager already exists it is updated now; otherwise onCreate applies the stored packet.
	 */
	public static void setLoginPacket(LoginPacket auth) {
		loginPacket = auth;
		if (xmppManager != null) xmppManager.setLoginAuth(loginPacket);
	}
	
	/**
	 * Has no effect if a reconnect is already pending.
	 */
	public static void markReconnectPending() { reconnectPending.compareAndSet(false, true); }
	
    
	public ExecutorService getExecutor() { return executor; }
	
    /**
     * A single thread means queued tasks run strictly one after another.
     */
    public void createExecutor() { executor = Executors.newSingleThreadExecutor(); }
	    
    public TaskExecutor getTaskExecutor() { return taskExecutor; }
    
    public TaskCounter getTaskCounter() { return taskCounter; }
    
    public XmppConnectionManager getXmppManager() { return xmppManager; }

    public SharedPreferences getPreferences() { return preferences; }
	
	public void connect() {
		WalletLogger.logDebug("connect()...");
		
		// Do all the real work of 'connect' in a background thread
		taskExecutor.submit(new Runnable() { 
		    public void run() { 
		        getXmppManager().connect(false);
		    }
		});
	}
	
	public void reconnect() {
		// Do all the real work of 'reconnect' in a background thread
		taskExecutor.submit(new Runnable() { 
		    public void run() {
		    	// This only disconnects; no connect is queued here.
		    	getXmppManager().disconnect();
		    }
		});
	}
	
	private void resetState() {
	}
	
	private void releaseState() {
	}

	/**
	 * Runs in doStart on the executor thread and is paired with unregisterConnectivityReceiver in
	 * doStop.
	 */
	private void registerConnectivityReceiver() {
		WalletLogger.logDebug("registerConnectivityReceiver()...");
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(connectivityReceiver, filter);
	}
	
	private void unregisterConnectivityReceiver() {
		WalletLogger.logDebug("unregisterConnectivityReceiver()...");
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);			
		// unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
		// which happens when stopping before doStart has run.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			WalletLogger.logDebug("Connectivity receiver was not registered");
		}
	}
	
	private void doStart() {
		WalletLogger.logDebug( "start()...");
		resetState();
		registerConnectivityReceiver();		
		
		// xmppManager is only assigned in onCreate; the check covers the case where it is still
		// unset.
		if (xmppManager != null)
			xmppManager.connect(false);
	}

	private void doStop() {
		WalletLogger.logDebug("stop()...");
		
		// Remove receivers and disconnect from Xmpp server 
		releaseState();		
   	    unregisterConnectivityReceiver();
   	    
        if (xmppManager != null) {
            if (reconnectPending.get()) {
               xmppManager.terminatePersistentConnection(true);
               // Clearing the flag makes the next stop fall back to a plain disconnect.
               reconnectPending.compareAndSet(true, false);
            } else {
               xmppManager.disconnect();
            }
            // The static loginPacket is kept, so the next onCreate applies it again.
            xmppManager.setLoginAuth(null);
       }
        PushDeviceInfo.xmppManager = null;
	}
}
