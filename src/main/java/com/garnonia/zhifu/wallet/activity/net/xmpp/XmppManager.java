package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

import org.jivesoftware.smack.packet.LoginPacket;

/**
 * The app's handle on IM: keeps the XMPP server's address from the login answer where
 * XmppConnectionManager reads it, and starts, stops and signs out the NotificationService that
 * owns the connection.
 */
public class XmppManager {

	private static XmppManager instance;

	private final Context context;

	private XmppManager(Context context) {
		this.context = context;
	}

	/**
	 * Writes host and port to the xmpp_preferences keys XMPP_HOST and XMPP_PORT. A port that is
	 * not a number is left out, so the manager's default applies.
	 */
	public static XmppManager create(Context context, String host, String port) {
		SharedPreferences.Editor editor = context.getSharedPreferences("xmpp_preferences",
				Context.MODE_PRIVATE).edit();
		editor.putString("XMPP_HOST", host);
		try {
			editor.putInt("XMPP_PORT", Integer.parseInt(port));
		} catch (NumberFormatException e) {
			editor.remove("XMPP_PORT");
		}
		editor.commit();
		instance = new XmppManager(context);
		return instance;
	}

	/** Null until create has run. */
	public static XmppManager getInstance() {
		return instance;
	}

	/** Hands the login packet to the service and starts it; the service connects and logs in. */
	public void sendLogin(LoginPacket loginPacket) {
		NotificationService.setLoginPacket(loginPacket);
		context.startService(NotificationService.createServiceIntent());
	}

	public void disconnect() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance(null);
		if (manager != null) {
			manager.disconnect();
		}
	}

	public void stopService() {
		context.stopService(NotificationService.createServiceIntent());
	}

	public void logout() {
		disconnect();
	}

	/** Another login took the session over: the socket is dropped without signing out. */
	public void logoutKickedOut() {
		XmppConnectionManager manager = XmppConnectionManager.getInstance(null);
		if (manager != null) {
			manager.disconnectSession(true);
		}
	}
}
