package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's media statistics; the stand-in carries no media and fills none.
 */
public class PLCM_MFW_MediaStatistics {
}
