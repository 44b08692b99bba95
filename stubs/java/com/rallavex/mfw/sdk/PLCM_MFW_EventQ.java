package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's event queue, which the app implements and hands to
 * PLCM_MFW_CoreHandle.Initialize; the stand-in core (mfwsdk) appends each event, then notifies.
 */
public interface PLCM_MFW_EventQ {

  void AppendEvent(PLCM_MFW_Event evt);

  void Notify();
}
