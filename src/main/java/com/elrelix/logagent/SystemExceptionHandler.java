/*
 * Records crash traces: init keeps the application context, and each saveConnInfoToFile call
 * formats one entry and appends it through LogBaseHelper to the shared crash log.
 */
package com.elrelix.logagent;

import android.content.Context;

import com.elrelix.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 保存崩溃信息
 */
public class SystemExceptionHandler {
	private static SystemExceptionHandler instance = new SystemExceptionHandler();
	private Context mContext;

	public static SystemExceptionHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The application context lets the static singleton hold it without keeping an Activity
		// alive.
		mContext = context.getApplicationContext();
	}

	/**
	 * Appends "<time>,<type>" and the stack trace to files/crash/crash.log. Nothing is saved
	 * before init.
	 */
	public void saveConnInfoToFile(Throwable ex, String type) {
		if (mContext == null) {
			return;
		}
		StringWriter trace = new StringWriter();
		// Renders the full trace, including any causes, into the string written below.
		ex.printStackTrace(new PrintWriter(trace));
		// The time comes from DateUtil, so it includes the offset from the last server time it was
		// given.
		LogBaseHelper.writeToFile(mContext, "/crash", "crash.log", DateUtil.getCurrentTimeMillis() + "," + type + "\n" + trace + "\n");
	}
}
