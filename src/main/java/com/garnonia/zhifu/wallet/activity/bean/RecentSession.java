/*
 * Serializable holder for one recent-conversation entry: session ids and type, avatar URL, display
 * name, latest message body and its content type, time text, unread count and an extra string,
 * each exposed through plain accessors with no validation.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class RecentSession implements Serializable {

	/**
	 * Starts at -1 rather than 0, so an instance whose id was never set reads -1.
	 */
	private long sessionId = -1;
	private String sessionRecordId;
	private int sessionType;
	private String headUrl;
	private String groupOrUserName;
	private String recentMsgBody;
	private int contentType;
	private String recentTime;
	/**
	 * Stored as given; nothing here keeps it non-negative or resets it.
	 */
	private int newArrivedCount;
	private String extraInfo;

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long _id) {
		this.sessionId = _id;
	}

	public String getSessionRecordId() {
		return sessionRecordId;
	}

	public void setSessionRecordId(String sessionRecordID) {
		this.sessionRecordId = sessionRecordID;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getGroupOrUserName() {
		return groupOrUserName;
	}

	public void setGroupOrUserName(String groupOrUserName) {
		this.groupOrUserName = groupOrUserName;
	}

	public String getRecentMsgBody() {
		return recentMsgBody;
	}

	public void setRecentMsgBody(String recentMsgBody) {
		this.recentMsgBody = recentMsgBody;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getRecentTime() {
		return recentTime;
	}

	/**
	 * The time is kept as the caller's text; no parsing or formatting happens here.
	 */
	public void setRecentTime(String recentCST) {
		this.recentTime = recentCST;
	}

	public int getNewArrivedCount() {
		return newArrivedCount;
	}

	public void setNewArrivedCount(int newArrivedCount) {
		this.newArrivedCount = newArrivedCount;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Any string, including null, is stored verbatim.
	 */
	public void setExtraInfo(String reserved) {
		this.extraInfo = reserved;
	}

}
