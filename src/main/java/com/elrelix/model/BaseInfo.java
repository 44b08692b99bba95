/*
 * Holds one process-wide map of device, app and session fields and turns it into either a
 * query-style string or a JSON string. initBaseInfo fills the map, and setConfigVer,
 * resetSessionId and setValue change single entries afterwards. getPostInfos and getBaseInfos read
 * whatever the map holds at call time, in HashMap iteration order.
 */
package com.elrelix.model;

import android.text.TextUtils;

import com.elrelix.util.base64.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfo {
	private static BaseInfo instance = new BaseInfo();
	private HashMap<String, String> mInfoMap = new HashMap<String, String>();
	/**
	 * 14 key=value pairs. getPostInfos builds its format from the map size instead, so every
	 * entry appears in the posted data.
	 */
	private String mInfoFormat = "%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s";

	
	public static BaseInfo getInstance() {
		return instance;
	}

	/**
	 * True once any entry exists, so a setValue or setConfigVer call before initBaseInfo also
	 * counts as initialised.
	 */
	public boolean isInit() {
		return mInfoMap.isEmpty() ? false : true;
	}

	public void initBaseInfo(String os_version, String app_version,
			String app_id, String network_type, String model,
			String screen_width, String screen_height, String deviceID,String locationAuthStatus,
			String latitude, String longitude, String ui_orientation, String uba_id, String channel_id, String deviceName,
			String macAddr, String phoneNumber, String idfa, String devDeviceID) {
		
		mInfoMap.put("osName", "Android");
		mInfoMap.put("osVer", os_version);
		mInfoMap.put("appVer", app_version);
		mInfoMap.put("appID", app_id);
		// An empty or null ubaID or channelID becomes "-"; the other fields are stored as given,
		// null included.
		mInfoMap.put("ubaID", TextUtils.isEmpty(uba_id) ? "-" : uba_id);
		String channelIdTemp = TextUtils.isEmpty(channel_id) ? "-" : channel_id;
		// The name is Base64-encoded only when it is non-null; a null name is stored as null.
		mInfoMap.put("deviceName", deviceName != null ? Base64.encode(deviceName) : deviceName);
		mInfoMap.put("macAddr", macAddr);
		mInfoMap.put("phoneNumber", phoneNumber);
		mInfoMap.put("idfa", idfa);
		mInfoMap.put("devDeviceID", devDeviceID);
		mInfoMap.put("channelID", channelIdTemp);
		mInfoMap.put("deviceModel", model);
		mInfoMap.put("deviceID", deviceID);		
		mInfoMap.put("locationAuthStatus", locationAuthStatus);
		mInfoMap.put("locationLat", latitude);
		mInfoMap.put("locationLon", longitude);
		mInfoMap.put("uiOrientation", ui_orientation);
		mInfoMap.put("screenWidth", screen_width);
		mInfoMap.put("screenHeight", screen_height);	
		mInfoMap.put("configVer", "0.0.0");
		// The session ID is the current epoch time in milliseconds, and resetSessionId replaces it
		// the same way.
		mInfoMap.put("sessionID", String.valueOf(System.currentTimeMillis()));
		mInfoMap.put("sdkVer", "1.1.4");
		
	}
	
	public void setConfigVer(String configVer){
		mInfoMap.put("configVer", configVer);
	}
	
	public void resetSessionId() {
		mInfoMap.put("sessionID", String.valueOf(System.currentTimeMillis()));
	}
	
	public void setValue(String key, String value) {
		mInfoMap.put(key, value);
	}

	/**
	 * Returns the map itself, so changes made by the caller alter what later posts and JSON
	 * contain.
	 */
	public HashMap<String, String> getBaseInfoMap() {
		return mInfoMap;
	}

	/**
	 * Gives "" for an absent key, but a key stored with a null value still returns null.
	 */
	public String getValue(String key) {
		return mInfoMap.containsKey(key) ? mInfoMap.get(key) : "";
	}
	
	/**
	 * Example: with the map {a=1, b=2}, the pattern becomes "%s=%s&%s=%s" and the arguments are
	 * [a, 1, b, 2], giving "a=1&b=2". A null value prints as "null".
	 */
	public String getPostInfos() {
		ArrayList<String> keyValue = new ArrayList<String>();
		Set<String> set = mInfoMap.keySet();
		for (String key : set) {
			keyValue.add(key);
			keyValue.add(getValue(key));
		}
		return String.format(TextUtils.join("&", Collections.nCopies(set.size(), "%s=%s")), keyValue.toArray());
	}
	
	/**
	 * Each entry is put as a JSON field. A JSONException is only printed, and the object built so
	 * far is still returned.
	 */
	public String getBaseInfos() {
		JSONObject object = new JSONObject();
		Set<String> set = mInfoMap.keySet();
		try {
			for (String key : set) {
				object.put(key, getValue(key));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object.toString();
	}
}
