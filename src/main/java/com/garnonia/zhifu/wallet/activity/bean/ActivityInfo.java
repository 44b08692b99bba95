/*
 * Carries one activity's fields, serializable as a whole, filled either through the setters or by
 * a constructor that copies them out of a JSONObject. The owner is a nested UserInfo built from
 * its own sub-object.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 活动信息实体类
 */
public class ActivityInfo implements Serializable {

	/**
	 * Fixed stream identifier for Serializable; changing it makes instances serialized with the
	 * old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1270627027909148657L;

	private String activityId;
	private int activityType;
	private double activityAmount;
	private UserInfo activityOwner;
	private int activityStatus;
	private String activityName;
	private String activityDesc;
	private String createDate;
	private String endDate;
	private int maxNum;
	private String groupId;

	public ActivityInfo(){}

	public ActivityInfo(JSONObject actInfoObj) {
		// A null JSON object leaves every field at its Java default: null strings and owner, zero
		// numbers.
		if (actInfoObj != null) {
			activityId = actInfoObj.optString("activityId");
			activityType = actInfoObj.optInt("activityType");
			// optDouble without a fallback yields NaN, not 0, when the key is absent or not
			// numeric.
			activityAmount = actInfoObj.optDouble("activityAmount");
			activityStatus = actInfoObj.optInt("activityStatus");
			// isNull is true both for a missing key and for JSON null, so either case stores an
			// empty string.
			activityName = actInfoObj.isNull("activityName") ? "" : actInfoObj.optString("activityName");
			activityDesc = actInfoObj.isNull("activityDesc") ? "" : actInfoObj.optString("activityDesc");

			createDate = actInfoObj.optString("createDate");
			endDate = actInfoObj.optString("endDate");
			// The JSON key is activityMaxNum, not maxNum.
			maxNum = actInfoObj.optInt("activityMaxNum");
			groupId = actInfoObj.optString("groupId");
			// optJSONObject yields null when the key is absent or not an object, and that null is
			// passed to UserInfo as is.
			activityOwner = new UserInfo(actInfoObj.optJSONObject("activityOwner"));
		}
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public double getActivityAmount() {
		return activityAmount;
	}

	public void setActivityAmount(double activityAmount) {
		this.activityAmount = activityAmount;
	}

	public UserInfo getActivityOwner() {
		return activityOwner;
	}

	public void setActivityOwner(UserInfo ownerInfo) {
		this.activityOwner = ownerInfo;
	}

	public int getActivityStatus() {
		return activityStatus;
	}

	public void setActivityStatus(int activityStatus) {
		this.activityStatus = activityStatus;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActivityDesc() {
		return activityDesc;
	}

	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
