package com.elrelix.util;

/**
 * 以服务器时间为准的时钟
 */
public class DateUtil {
	/**
	 * Server time minus device time, in milliseconds, from the last config answer.
	 */
	private static long mOffset = 0;

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis() + mOffset;
	}

	/**
	 * 计算与服务器的时差
	 * @param serverTime 服务器时间(毫秒)
	 */
	public static void calTime(long serverTime) {
		mOffset = serverTime - System.currentTimeMillis();
	}
}
