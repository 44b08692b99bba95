package com.rallavex.mfw.sdk;

import android.view.SurfaceHolder;

import java.io.Serializable;

/**
 * PLCM_MFW_CallHandle class is a representation of active call in SDK. PLCM_MFW_CallHandle class
 * cannot be instantiated programmatically, instances of PLCM_MFW_CallHandle are created by the SDK
 * for incoming calls or obtained using static function PlaceCall of PLCM_MFW_CallHandle class.
 */
public final class PLCM_MFW_CallHandle implements Serializable {
  /**
   * Serialized forms stay readable only while this value is unchanged. Both msdk and mCallHandle
   * are part of the serialized state.
   */
  private static final long serialVersionUID = -2829524211557127990L;

  /**
   * returns object of PLCM_MFW_CallHandle class initialized with the SDK handle and Call handle.
   *
   * @param sdk
   *          (mandatory) initialized instance of PLCM_MFW_CoreHandle, refer to
   *          PLCM_MFW_CoreHandle.Initialize
   * @param callee
   *          (mandatory) contains string for the an external callee destination address. Examples
   *          include user@sip.example /203.0.113.1
   * @param callmode
   *          (mandatory) contains mode the user would want to establish the call
   * @param props
   *          Key Value pairs for setting various information during call initialization.
   * 
   * @param mferrno
   *          if this method returns null, then mferrno contains the reason for error
   * @return object of PLCM_MFW_CallHandle in case of success else returns null
   */
  public static PLCM_MFW_CallHandle PlaceCall(PLCM_MFW_CoreHandle sdk, String callee, int callmode,
          PLCM_MFW_KVList props, Integer mferrno) {
    // A null sdk yields null without any request being sent to the core.
    PLCM_MFW_CallHandle callHandle = null;

    if (sdk != null) {
      // The private constructor places the call. errorCode holds the core's result for that
      // placement.
      callHandle = new PLCM_MFW_CallHandle(sdk, callee, callmode, props, mferrno);

      // Only a result of 0 is success. Any other code drops the handle, so a caller never receives
      // a handle whose placement failed.
      boolean result = (callHandle.errorCode == 0);

      if (!result) {
        callHandle = null;
      }
    }

    return callHandle;
  }

  /**
   * create a PLCM_MFW_CallHandle by placing a call.
   * 
   * @param sdk
   * @param callee
   * @param callmode
   * @param props
   * @param mferrno
   * 
   */
  private PLCM_MFW_CallHandle(PLCM_MFW_CoreHandle sdk, String callee, int callmode,
          PLCM_MFW_KVList props, Integer mferrno) {
    msdk = sdk;
    // The core receives this object during placement. -1 stays as the handle value unless the core
    // sets it.
    mCallHandle = -1;

    errorCode = msdk.PlaceCall(this, callee, callmode, props, mferrno);
  }

  /**
   * create a PLCM_MFW_CallHandle with the call handle.
   * 
   * @param sdk
   * @param callHandle
   * 
   */
  PLCM_MFW_CallHandle(PLCM_MFW_CoreHandle sdk, int callHandle) {
    msdk = sdk;
    mCallHandle = callHandle;

    // Handles built from an existing call handle, such as incoming calls, count as valid from the
    // start.
    errorCode = 0;
  }

  /**
   * private method for getting the internal call handle.
   */
  int GetCallHandle() {
    return mCallHandle;
  }

  private PLCM_MFW_CoreHandle msdk;
  private int mCallHandle;
  private int errorCode = -1;
  /**
   * Holds only the last mute value requested through this handle, not a state read back from the
   * core. It starts as false.
   */
  private boolean isMuteAudio = false;

  /**
   * Method to send a NAK (user provided code and user provided reason) for incoming call.
   * 
   * @param usercode
   *          (mandatory) 603 (Decline), 486 (Not Acceptable), 487 (Request Terminated)
   * @param reason
   *          (mandatory) Call reject reason to be sent to far end.
   * @return 0 in case of success or non zero value in case of error
   */
  public int RejectCall(int usercode, String reason) {
    // Every call operation from here on forwards mCallHandle to the core and returns the core's
    // code unchanged.
    return msdk.RejectCall(mCallHandle, usercode, reason);
  }

  /**
   * Method to Answer on an incoming call.
   * 
   * @param callmode
   *          (mandatory) Negotiated call mode provided by incoming call event
   * @param answerParam
   *          When answering a call, a userApplication object will need to configure the call's
   *          parameters.
   * @return 0 in case of success or non zero value in case of error
   */
  public int AnswerCall(int callmode, PLCM_MFW_AnswerParam answerParam) {
    return msdk.AnswerCall(mCallHandle, callmode, answerParam);
  }

  /**
   * Method is as simple as the name says.Terminates the call.
   * 
   * @return 0 in case of success or non zero value in case of error
   */
  public int TerminateCall() {
    return msdk.TerminateCall(mCallHandle);
  }

  /**
   * Method to place the current active call on hold.
   * 
   * @return 0 in case of success or non zero value in case of error
   */
  public int HoldCall() {
    return msdk.Hold(mCallHandle);
  }

  /**
   * Method to resume the current call that has been placed on hold.
   * 
   * @return 0 in case of success or non zero value in case of error
   */
  public int ResumeCall() {
    return msdk.Resume(mCallHandle);
  }

  /**
   * Method to change the call mode of an active call.
   * 
   * @param callmode
   *          (mandatory) Call mode to be used to modify an ongoing call should be of type
   *          PLCM_MFW_CallMode
   * @return 0 in case of success or non zero value in case of error
   */
  public int ChangeCallMode(int callmode) {
    return msdk.ChangeCallMode(mCallHandle, callmode);
  }

  /**
   * Method to retrieve media statistics per call handle.
   * 
   * @param statistics
   *          array holding the output media statistics
   * @return 0 in case of success or non zero value in case of error
   */
  public int GetMediaStatistics(PLCM_MFW_MediaStatistics[] statistics) {
    return msdk.GetMediaStatistics(mCallHandle, statistics);
  }

  /**
   * Used to send Fecc key to far end.
   * 
   * @param key
   *          (mandatory) Value from PLCM_MFW_FECCValidKeys
   * @param action
   *          (mandatory) zoom in, etc, from PLCM_MFW_FECCAction
   * @return 0 in case of success or non zero value in case of error
   */
  public int SendFECCKey(int key, int action) {
    return msdk.SendFECCKey(mCallHandle, key, action);
  }

  /**
   * Sends DTMF key for an ongoing call.
   * 
   * @param key
   *          (mandatory) Value from PLCM_MFW_DTMFValidKeys
   * @return 0 in case of success or non zero value in case of error
   */
  public int SendDTMFKey(int key) {
    return msdk.SendDTMFKey(mCallHandle, key);
  }

  /**
   * Used to mute the mic.
   * 
   * @param mute
   *          (mandatory) true to mute, false to unmute
   * @return 0 in case of success or non zero value in case of error
   */
  public int MuteMic(boolean mute) {
    // The cached flag is updated before the core call and is kept whatever the core returns.
    isMuteAudio = mute;
    return msdk.MuteMic(mCallHandle, mute);
  }

  /**
   * Flips the cached flag and sends the new value, so it relies on the flag matching the current
   * mic state.
   */
  private int MuteMic() {
    isMuteAudio = !isMuteAudio;
    return msdk.MuteMic(mCallHandle, isMuteAudio);
  }

  /**
   * Used to return mic mute status.
   * 
   * @return true if mic is muted false otherwise
   */
  public boolean isMuteAudio() {
    return isMuteAudio;
  }

  /**
   * Method to set a stream's window information.
   * 
   * @param streaminfo
   *          (mandatory) Helps identify which type of video, content or local preview
   * @param wnd
   *          (mandatory) Surface that will be applied with window info
   * @param wndsize
   *          (mandatory) Video window's width and height
   * @return 0 in case of success or non zero value in case of error
   */
  public int SetStreamWnd(PLCM_MFW_StreamInfo streaminfo, SurfaceHolder wnd,
          PLCM_MFW_WndSize wndsize) {
    return msdk.SetStreamWnd(mCallHandle, streaminfo, wnd, wndsize);
  }

  @Deprecated
  int ResizeStreamWnd(PLCM_MFW_StreamInfo streaminfo, SurfaceHolder wnd, PLCM_MFW_WndSize wndsize) {
    return msdk.ResizeStreamWnd(mCallHandle, streaminfo, wnd, wndsize);
  }

  /**
   * Method to detach an existing surface from associated stream.
   * 
   * @param streaminfo
   *          (mandatory) Helps identify which type of video, content or local preview
   * @return 0 in case of success or non zero value in case of error
   */
  public int DetachStreamWnd(PLCM_MFW_StreamInfo streaminfo) {
    return msdk.DetachStreamWnd(mCallHandle, streaminfo);
  }

  /**
   * Method to set number of remote video windows
   * 
   * @param selectMode
   *          (mandatory) The selectMode parameter specify participant object
   * @param streamNumber
   *          (mandatory) Total number of remote video window per stream type
   * @return 0 in case of success or non zero value in case of error
   */
  public int SetRemoteVideoStreamNum(int selectMode, int streamNumber) {
    return msdk.SetRemoteVideoStreamNum(mCallHandle, selectMode, streamNumber);
  }

  /**
   * Method to start recording media for this call.
   * 
   * @param pipeId
   *          (mandatory) Recording pipe id
   * @param fileName
   *          (mandatory) Recording file name
   * @return 0 in case of success or non zero value in case of error
   */
  public int StartRecord(int pipeId, String fileName) {
    return msdk.StartRecord(mCallHandle, pipeId, fileName);
  }

  /**
   * Method to stop recording media for this call.
   * 
   * @param pipeId
   *          (mandatory) Recording pipe id
   * @return 0 in case of success or non zero value in case of error
   */
  public int StopRecord(int pipeId) {
    return msdk.StopRecord(mCallHandle, pipeId);
  }

  /**
   * Method to Pause recording media for this call.
   * 
   * @param pipeId
   *          (mandatory) Recording pipe id
   * @return 0 in case of success or non zero value in case of error
   */
  public int PauseRecord(int pipeId) {
    return msdk.PauseRecord(mCallHandle, pipeId);
  }

  /**
   * Method to Resume recording media for this call.
   * 
   * @param pipeId
   *          (mandatory) Recording pipe id
   * @return 0 in case of success or non zero value in case of error
   */
  public int ResumeRecord(int pipeId) {
    return msdk.ResumeRecord(mCallHandle, pipeId);
  }

  /**
   * Method used to get recording status for this call.
   * 
   * @param status
   *          output recording status
   * @param pipeId
   *          output recording pipe id
   * @param fileName
   *          output recording file name
   * @return 0 in case of success or non zero value in case of error
   */
  public int GetRecordStatus(Integer status, Integer pipeId, String[] fileName) {
    return msdk.GetRecordStatus(mCallHandle, status, pipeId, fileName);
  }

  @SuppressWarnings("deprecation")
  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares. Example: handle 5 with core hash h gives 31
    // * (31 * 1 + 5) + h = 1116 + h.
    final int prime = 31;
    int result = 1;
    result = prime * result + mCallHandle;
    result = prime * result + ((msdk == null) ? 0 : msdk.hashCode());
    return result;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean equals(Object obj) {
    // Two handle objects for the same call on the same core are equal, even when they were created
    // separately, for example by the SDK for an incoming call.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact class, so no subclass instance can compare equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    PLCM_MFW_CallHandle other = (PLCM_MFW_CallHandle) obj;
    if (mCallHandle != other.mCallHandle) {
      return false;
    }
    if (msdk == null) {
      if (other.msdk != null) {
        return false;
      }
    } else if (!msdk.equals(other.msdk)) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("deprecation")
  public String toString() {
    // The text shows only the core and the handle number. errorCode and the mute flag are left
    // out.
    return "PLCM_MFW_CallHandle [msdk=" + msdk + ", mCallHandle=" + mCallHandle + "]";
  }
}
