package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

/**
 * Adds an activity id and a participant nickname to PaymentInfo; both stay null until their setters
 * run.
 */
public class ActivityParticipant extends PaymentInfo implements Serializable {

	private static final long serialVersionUID = 5716414215006306839L;
	private String activityId;
	private String participantNickName;

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setParticipantNickName(String participantNickName) {
		this.participantNickName = participantNickName;
	}

	public String getParticipantNickName() {
		return participantNickName;
	}

}
