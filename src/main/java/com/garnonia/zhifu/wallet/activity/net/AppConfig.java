/*
 * Holds the app id that BasePostHttpTask adds to HashMap request bodies.
 */
package com.garnonia.zhifu.wallet.activity.net;

/**
 * 应用全局配置
 * 
 */
public class AppConfig {
	public static String appId = "100001";
}
