package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's event (see mfwsdk): its type, the call it is about and the
 * far end's SIP user. The stand-in carries no media, so it raises no stream events and their
 * fields stay empty.
 */
public class PLCM_MFW_Event {

  private final int type;
  private final PLCM_MFW_CallHandle callHandle;
  private final String displayName;

  PLCM_MFW_Event(int type, PLCM_MFW_CallHandle callHandle, String displayName) {
    this.type = type;
    this.callHandle = callHandle;
    this.displayName = displayName;
  }

  public int GetEventType() {
    return type;
  }

  public PLCM_MFW_CallHandle GetCallHandle() {
    return callHandle;
  }

  public String GetCallerDisplayName() {
    return displayName;
  }

  public String GetRemoteDisplayName() {
    return displayName;
  }

  public PLCM_MFW_WndSize GetStreamWndSize() {
    return new PLCM_MFW_WndSize(0, 0);
  }

  public int GetStreamId() {
    return 0;
  }

  public boolean IsActiveSpeaker() {
    return false;
  }

  public int GetRemoteVideoStreamNum() {
    return 0;
  }

  public int GetActiveSpeakerStreamId() {
    return 0;
  }
}
