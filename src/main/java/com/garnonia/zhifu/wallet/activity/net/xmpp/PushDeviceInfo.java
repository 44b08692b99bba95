/*
 * Builds the XML fragment that identifies this device. It also holds a static connection-manager
 * reference, which NotificationService.doStop sets to null.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

public class PushDeviceInfo {
	
	public static XmppConnectionManager xmppManager = null;

	/**
	 * 构建 pushid 和 deviceid 的xml节点
	 */
	public static String buildDeviceXml(){
		StringBuilder sb=new StringBuilder();
		
		String deviceId = AppUtils.getDeviceId(MyApp.getInstance());
		
		// Both elements carry the same device id.
		sb.append("<pushid>").append(deviceId).append("</pushid>");
		sb.append("<deviceid>").append(deviceId).append("</deviceid>");
		
		
		return sb.toString();
	}
	
}
