/*
 * At process start, configures the framework library with the application context, registers this
 * application as the BootReceiver message listener and launches BootService; each message it
 * receives is logged as an error and printed to standard output.
 */
package com.renronia.demo;

import android.app.Application;

import com.renronia.cron4j.BootReceiver;
import com.renronia.cron4j.BootService;
import com.pingan.paframe.PAFrameConfig;
import com.pingan.paframe.util.log.PALog;

public class MyApplication extends Application implements BootReceiver.OnMessageListener {
	private static String tag = MyApplication.class.getSimpleName();
	@Override
	public void onCreate() {
		PAFrameConfig.config(getApplicationContext());
		BootReceiver.setOnMessageListener(this);
		BootService.launch(this);
	}
	
	@Override
	public void onMessage(String message) {
        PALog.e(tag, "notifycation message :" + message.toString());
        System.out.println("--------PADempApplication OnMessage----------------"
				+ message.toString());
	}
}
