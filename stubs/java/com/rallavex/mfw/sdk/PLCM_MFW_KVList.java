package com.rallavex.mfw.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video-call SDK's key/value list (keys from PLCM_MFW_Key), made by
 * mfwsdk.CreateKVList and read by the stand-in core.
 */
public class PLCM_MFW_KVList {

  private final Map<Integer, String> values = new HashMap<Integer, String>();

  public void SetValue(int key, String value) {
    values.put(key, value);
  }

  public String GetValue(int key) {
    return values.get(key);
  }

  public void Destroy() {
    values.clear();
  }
}
