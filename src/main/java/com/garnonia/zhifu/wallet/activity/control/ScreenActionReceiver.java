/*
 * Logs screen-on, screen-off and unlock (user present) broadcasts under the "ScreenActionReceiver"
 * tag; any other action logs only the arrival line, and nothing else happens.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 功能：监听屏幕变亮与锁定BroadCastReceiver<br>
 */
public class ScreenActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ScreenActionReceiver", "coming");

		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Log.d("ScreenActionReceiver", "==屏幕亮起");
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d("ScreenActionReceiver", "==屏幕锁定");
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			Log.d("ScreenActionReceiver", "==屏幕解锁");
		}
	}

}
