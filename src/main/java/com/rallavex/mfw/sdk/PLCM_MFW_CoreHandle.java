package com.rallavex.mfw.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.view.SurfaceHolder;

/**
 * PLCM_MFW_CoreHandle is a base class for SDK initialization. This class must be instantiated and
 * initialized in the application before any call related operations can be performed. Use _static_
 * method Initialize to create PLCM_MFW_CoreHandle object and perform initialization.
 */
public final class PLCM_MFW_CoreHandle extends mfwsdk {

  /**
   * Serialized forms stay readable only while this value is unchanged.
   */
  private static final long serialVersionUID = 6491939004241651223L;
  private static int streamType = 1;

  /**
   * Private constructors keep creation inside Initialize.
   */
  private PLCM_MFW_CoreHandle() {}

  private PLCM_MFW_CoreHandle(PLCM_MFW_EventQ eventq, PLCM_MFW_KVList props, Integer mferrno) {
    // Passing null means this overload installs no log callback.
    errorCode = InitializeJNI(eventq, null, props, mferrno);
  }

  private PLCM_MFW_CoreHandle(PLCM_MFW_EventQ eventq, PLCM_MFW_LogCallback logcb,
          PLCM_MFW_KVList props, Integer mferrno) {
    errorCode = InitializeJNI(eventq, logcb, props, mferrno);
  }

  /**
   * Returns object of PLCM_MFW_CoreHandle class initialized with the provided Event Queue handle,
   * in case of initialization error(s) its set to null and the actual reason is return using the
   * mferrno arguement. PLCM_MFW_CoreHandle object is required to be used for all other MFW SDK
   * operations. An already initialized SDK is not treated as an error. It is an expected behavior
   * for applications to check if PLCM_MFW_CoreHandle is null, before proceeding.
   * 
   * @param eventq
   *          (mandatory) represents the event queue where all the asynchronous events like errors,
   *          call events, registration events and various other events will be queued
   * @param props
   *          (mandatory) input list containing all the SDK configurations which will be used during
   *          SDK initialization, refer to PLCM_MFW_Key
   * @param mferrno
   *          output param, this contains a valid error number. A zero value indicates that no error
   *          has occured. A non-zero value indicates the type of error.
   * 
   * @return an object of type PLCM_MFW_CoreHandle.
   */
  public static PLCM_MFW_CoreHandle Initialize(PLCM_MFW_EventQ eventq, PLCM_MFW_KVList props,
          Integer mferrno) {
    // The constructor runs native initialization, and its result code decides whether the object
    // is returned.
    PLCM_MFW_CoreHandle coreHandle = new PLCM_MFW_CoreHandle(eventq, props, mferrno);

    // Besides 0, the code -16 also counts as success. A repeated Initialize therefore returns a
    // new object instead of null. Only other failures give null, and callers must check for that.
    boolean result = (coreHandle.errorCode == 0) ? true : false;
    // -16: SDK already initialized
    result = result
            || (coreHandle.errorCode == -16);

    if (!result) {
      coreHandle = null;
    }
    return coreHandle;
  }

  /**
   * Returns object of PLCM_MFW_CoreHandle class initialized with the provided Event Queue and log
   * call back handles, in case of initialization error(s) it's set to null and the actual reason is
   * return using the mferrno arguement. An already initialized SDK is not treated as an error.
   * 
   * @param eventq
   *          (mandatory) represents the event queue where all the asynchronous events like errors,
   *          call events, registration events and various other events will be queued
   * @param logcb
   *          (mandatory) represents MediaFw log callback
   * @param props
   *          (mandatory) input list containing all the SDK configurations which will be used during
   *          SDK initialization, refer to PLCM_MFW_Key
   * @param mferrno
   *          output param, this contains a valid error number. A zero value indicates that no error
   *          has occured. A non-zero value indicates the type of error.
   * 
   * @return an object of type PLCM_MFW_CoreHandle.
   */
  private static PLCM_MFW_CoreHandle Initialize(PLCM_MFW_EventQ eventq, PLCM_MFW_LogCallback logcb,
          PLCM_MFW_KVList props, Integer mferrno) {
    // Same acceptance rule as the public overload, with a log callback added.
    PLCM_MFW_CoreHandle coreHandle = new PLCM_MFW_CoreHandle(eventq, logcb, props, mferrno);

    boolean result = (coreHandle.errorCode == 0) ? true : false;
    // -16: SDK already initialized
    result = result
            || (coreHandle.errorCode == -16);

    if (!result) {
      coreHandle = null;
    }
    return coreHandle;
  }

  /**
   * Method to start local preview It will set stream wnd for local preview.
   * 
   * @param nativeWnd
   *          (mandatory) video render view
   * @param wndSize
   *          (mandatory) Video window's width and height
   * @return 0 in case of success or non zero value in case of error
   */
  public int StartLocalPreview(SurfaceHolder nativeWnd, PLCM_MFW_WndSize wndSize) {
    // Local preview uses call handle 0 and stream info (1, 0). StopLocalPreview must use the same
    // pair to detach the surface attached here.
    return SetStreamWnd(0, new PLCM_MFW_StreamInfo(1, 0), nativeWnd, wndSize);
  }

  /**
   * Method to detach surface from local preview.
   * 
   * @return 0 in case of success or non zero value in case of error
   */
  public int StopLocalPreview() {
    return DetachStreamWnd(0, new PLCM_MFW_StreamInfo(1, 0));
  }

  /**
   * Method to set number of remote video windows.
   * 
   * @param selectMode
   *          quality selection mode for the received images
   * @param streamNumber
   *          (mandatory) Total number of remote video window per stream type
   * @return 0 in case of success or non zero value in case of error
   */
  public int SetRemoteVideoStreamNumber(int selectMode, int streamNumber) {
    // Passes call handle -1 instead of a call's handle. The per-call form is
    // PLCM_MFW_CallHandle.SetRemoteVideoStreamNum.
    return SetRemoteVideoStreamNum(-1, selectMode, streamNumber);
  }

  /**
   * Method to start alert.
   *
   * @param assetMgr
   *          (mandatory) AssetManager instance that has permission to open the fileName
   * @param fileName
   *          (mandatory) name of the file in the assets folder
   * @param loop
   *          (mandatory) indicates if the alert should be repeated
   * @param loopCount
   *          (mandatory) indicates the number of times to repeat the alert
   * 
   * @return 0 in case of success or non zero value in case of error
   */
  public native int StartPlayAlert(AssetManager assetMgr, String fileName, boolean loop, int loopCount);

  /**
   * Sets the speaker volume in the media stack, reads it back and applies it to the Android voice
   * call, music and system streams.
   * 
   * @param ctxt
   *          (mandatory)
   * @param volume
   * @return 0
   */
  public int SetSpeakerVolume(Context ctxt, int volume) {
    // A null volume argument would fail when unboxed in adjustSpeakerVolume.
    Integer sdkVolume = new Integer(0);

    // Writes the volume first and then reads it back, so the Android streams get the value the
    // stack reports, not the one requested. The codes from both calls are not checked, and this
    // method always returns 0.
    SetSpeakerVolume(volume);
    GetSpeakerVolume(sdkVolume);

    // The same stack volume is applied to the voice call, music and system streams, each scaled to
    // its own maximum.
    adjustSpeakerVolume(ctxt, AudioManager.STREAM_VOICE_CALL, sdkVolume);
    adjustSpeakerVolume(ctxt, AudioManager.STREAM_MUSIC, sdkVolume);
    adjustSpeakerVolume(ctxt, AudioManager.STREAM_SYSTEM, sdkVolume);

    return 0;
  }

  /**
   * Reads the speaker volume from the media stack and applies it to the Android voice call, music
   * and system streams.
   * 
   * @param ctxt
   * @param volume
   * @return 0
   */
  public int GetSpeakerVolume(Context ctxt, Integer volume) {
    // Reads the stack volume and also pushes it onto the Android streams, so a read changes system
    // volume.
    GetSpeakerVolume(volume);

    adjustSpeakerVolume(ctxt, AudioManager.STREAM_VOICE_CALL, volume);
    adjustSpeakerVolume(ctxt, AudioManager.STREAM_MUSIC, volume);
    adjustSpeakerVolume(ctxt, AudioManager.STREAM_SYSTEM, volume);

    return 0;
  }

  // Maps the media stack volume (0..255) onto the stream's Android volume range.
  void adjustSpeakerVolume(Context ctxt, int streamType, Integer volume) {
    // Stack volume runs 0..255. Example: 128 on a stream with maximum 15 gives 128 / 255 * 15 =
    // 7.53, which is truncated to 7. 255 gives the full maximum.
    final double SCALE = 255.0;
    AudioManager audioMan  = (AudioManager)ctxt.getSystemService(Context
                                                                   .AUDIO_SERVICE);

    int androidVolume = (int)(((double)volume / SCALE) *
                              audioMan.getStreamMaxVolume(streamType));

    // No FLAG_SHOW_UI is passed, so the system volume panel does not appear.
    audioMan.setStreamVolume(streamType, androidVolume,
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    return;
  }

  @Deprecated
  native int StartContent(int callHandle, int type, SurfaceHolder nativeWnd);

  /**
   * Package-private, so PLCM_MFW_CallHandle and local preview reach it with their own handle
   * values.
   */
  native int SetStreamWnd(int callHandle, PLCM_MFW_StreamInfo streaminfo, SurfaceHolder wnd,
          PLCM_MFW_WndSize wndsize);

  @Deprecated
  native int ResizeStreamWnd(int callHandle, PLCM_MFW_StreamInfo streaminfo, SurfaceHolder wnd,
          PLCM_MFW_WndSize wndsize);
}
