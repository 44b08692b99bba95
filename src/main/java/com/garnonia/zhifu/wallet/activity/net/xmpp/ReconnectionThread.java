/*
 * Background loop that waits, then calls connect(true) on the connection manager. The wait grows
 * as attempts accumulate, and the loop runs until cancel sets the flag or the thread is
 * interrupted.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class ReconnectionThread extends Thread {

    private final XmppConnectionManager xmppManager;
    private int attempts;
    private volatile boolean stopped;
    
    ReconnectionThread(XmppConnectionManager xmppManager) {
        this.xmppManager = xmppManager;
        this.attempts = 0;
        this.stopped = false;
    }
 
    public void cancel() {
    	this.stopped = true;
    }
    
    public void run() {
        try {
        	// Keeps calling connect until cancel or interrupt; a successful connect does not end
        	// the loop by itself.
        	while (!isInterrupted() && !stopped) {
                WalletLogger.logDebug("Trying to reconnect in " + getRetryDelay() + " seconds");
                Thread.sleep(getRetryDelay() * 1000L);
                xmppManager.connect(true);
                this.attempts++;
            }
        	WalletLogger.logDebug("ReconnectionThread is done");
        } catch (InterruptedException e) {
        	this.xmppManager.getHandler().post(new Runnable() { 
        		public void run() { 
        			xmppManager.getConnectionListener().reconnectionFailed(e); 
        		} 
            });
        }
    }  
    
    private int getRetryDelay() {
        // Attempts 0 to 7 wait 10 seconds, 8 to 13 wait 60, 14 to 20 wait 300, and above 20 wait
        // 600. For example, after 9 attempts the wait is 60 seconds.
        return this.attempts > 20 ? 600 : (this.attempts > 13 ? 300 : (this.attempts > 7 ? 60 : 10));
    }
    
    /**
     * Puts the next wait back to 10 seconds.
     */
    public void resetAttempts() {
        this.attempts = 0;
    }
}
