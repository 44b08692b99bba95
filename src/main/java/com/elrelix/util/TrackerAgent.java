/*
 * Fills the BaseInfo singleton with device, app, network and screen fields, and writes page-view
 * and business events to TrackInfoCache. For a business event, the three strings are normalized
 * and Base64-encoded into a key, subKey and value map. The event is then tagged with a page id
 * taken from the context or from the top activity.
 */
package com.elrelix.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.constant.Constants;
import com.elrelix.model.AppInfo;
import com.elrelix.model.BaseInfo;
import com.elrelix.model.DeviceInfo;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.util.base64.Base64;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class TrackerAgent {
	
	/**
	 * Numbers are turned into strings with String.valueOf, and idfa is always "-".
	 */
	public static void initBaseInfos(DeviceInfo deviceInfo, AppInfo appInfo,Activity activity) {
		BaseInfo baseInfo = BaseInfo.getInstance();
		String os_version = deviceInfo.getOsVersion();
		String app_version = appInfo.getmProductVersion();
		String connect_type = TrackerHelper.getNetworkType(NetworkUtils.getActiveNetworkInfo(activity));
		String phone_type = deviceInfo.getmMobileModel();
		String screen_height = String.valueOf(deviceInfo.getScreenHeight());
		String screen_width = String.valueOf(deviceInfo.getScreenWidth());
		String did = deviceInfo.getmDid();
		String locationAuthStatus = deviceInfo.getLocationAuthStatus();
		String latitude = String.valueOf(deviceInfo.getLatitude());
		String longitude = String.valueOf(deviceInfo.getLongitude());
		String ubaId = appInfo.getUbaID();
		String appId = appInfo.getProductID();
		String channelId = appInfo.getChannelID();
		
		String ui_orientation = getOrientation(activity);
		
		String imei = deviceInfo.getDefImei();
		String devDeviceId = appInfo.getDevDeviceID();
		String macAddr = deviceInfo.getMacAddr();
		String phoneNumber = deviceInfo.getPhoneNumber();
		String idfa = "-";
		
		// Every argument is a String, so passing them in the wrong order would still compile; the
		// order must match initBaseInfo's parameters.
		baseInfo.initBaseInfo(
				os_version, app_version, appId, 
				connect_type, phone_type, screen_width, 
				screen_height, did, locationAuthStatus, 
				latitude, longitude, ui_orientation, 
				ubaId, channelId, imei, macAddr, 
				phoneNumber, idfa, devDeviceId);
	}
	
	/**
	 * Compares pixel height with width; a square screen such as 1080x1080 is reported as
	 * "landscape".
	 */
	private static String getOrientation(Activity activity) {
    	DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int widht = dm.widthPixels;
        return   (height > widht)? "portrait": "landscape";
	}

	public static void writePvLog(Activity activity,String pageId,String fromId){
		// The extras for a page view come from the cache's map for that pageId, and these events
		// are never sent immediately.
		TrackInfoCache.getInstance().writeAutoMessage(activity, Constants.LogType.PV, pageId, fromId, TrackInfoCache.getInstance().getPvMap(pageId), false);
	}
	
	public static void judgeParams(Context context,String eventId,String categoryId,String paramName,boolean immediateSend){
		// Null or empty values become "", so getBytes and Base64.encode below always get a string.
		if(TextUtils.isEmpty(eventId))
			eventId = "";
		if(TextUtils.isEmpty(categoryId))
			categoryId = "";
		if(TextUtils.isEmpty(paramName))
			paramName = "";
		eventId = EncodingUtils.getString(eventId.getBytes(), "UTF-8");
		categoryId = EncodingUtils.getString(categoryId.getBytes(), "UTF-8");
		paramName = EncodingUtils.getString(paramName.getBytes(), "UTF-8");
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("key", Base64.encode(eventId));
		extras.put("subKey", Base64.encode(categoryId));
		extras.put("value", Base64.encode(paramName));
		// pageId stays null when the context is not an Activity and there is no top activity, or
		// its weak reference has been cleared.
		String pageId = null;
		if(context instanceof Activity ){
			pageId = context.getClass().getName();
		}else{
			WeakReference<Activity> weakReference = AutoTrackUtil.getInstance().getTopActivity();
			if(weakReference != null){
				Activity activity = weakReference.get();
				if(activity != null){
					pageId = activity.getClass().getName();
				}
			}
		}
		
		
		TrackInfoCache.getInstance().writeAutoMessage(context, Constants.LogType.BUSSINSESS, pageId, null, extras, immediateSend);
	}
	
	/**
	 * Queues the event normally; writeImmediateLog differs only by passing immediateSend as true.
	 */
	public static void writeBussinessLog(Context context,String eventId,String categoryId,String paramName){
		judgeParams(context, eventId, categoryId, paramName, false);
	}
	
	public static void writeImmediateLog(Context context,String eventId,String categoryId,String paramName){
		judgeParams(context, eventId, categoryId, paramName, true);
	}
}
