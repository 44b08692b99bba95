/*
 * Holds what notification code needs from a Context. The constructor looks up the private
 * xmpp_preferences shared preferences and the system NotificationManager once.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class Notifier {

	@SuppressWarnings("unused")
	private Context context;
	@SuppressWarnings("unused")
	private SharedPreferences preferences;
	private NotificationManager notificationManager; 
	private static final Random random = new Random(System.currentTimeMillis()); 
	
	public Notifier(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("xmpp_preferences", Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
