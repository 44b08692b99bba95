/*
 * Holds one friend or group-join request; status 1 marks it accepted, and NewFriendAdapter reads
 * the package-private fields directly.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

//new friend info
public class NewFriendInfo {
	String name = "";
	String nickName = "";
	String remark = "";
	int status = 0;
	String jid;
	
	boolean isGroup = false; //是否请求加群
	String groupJid;
	String inviteeName;
	String inviterName; //群邀请谁的姓名
	String avatarUrl="";
	int gender;
	public String getName() {
		return name;
	}
	public String getGroupJid() {
		return groupJid;
	}
	public long requestTime;
	public long getRequestTime() {
		return requestTime;
	}
	
}
