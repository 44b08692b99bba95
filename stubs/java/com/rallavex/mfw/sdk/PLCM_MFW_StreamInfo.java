package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's stream id: type 1 is the local preview, 2 a remote stream.
 * The stand-in draws no video, so nothing reads it.
 */
public class PLCM_MFW_StreamInfo {

  public PLCM_MFW_StreamInfo(int type, int id) {
  }
}
