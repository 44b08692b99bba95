package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's answer settings (media keys and suite). The stand-in carries
 * no media, so nothing reads them.
 */
public class PLCM_MFW_AnswerParam {

  public PLCM_MFW_AnswerParam(String param, String suite, String key, boolean sutLite) {
  }
}
