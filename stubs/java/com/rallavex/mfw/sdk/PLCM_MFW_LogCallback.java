package com.rallavex.mfw.sdk;

/**
 * Stand-in for the video-call SDK's log callback type; the app hands none in (Initialize passes
 * null), so it has no members.
 */
public interface PLCM_MFW_LogCallback {
}
