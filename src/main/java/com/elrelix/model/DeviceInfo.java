/*
 * Takes a one-time snapshot of the device when createInstance runs: device id, stored user id,
 * screen size in pixels, IMEI, phone number, Wi-Fi MAC address and the last network location where
 * permitted. getInstance returns the latest snapshot and is null before createInstance; each
 * createInstance call replaces it. Only the user id changes afterwards, through setUserID, which
 * also passes it to UserID.updateUserId. The OS version and model are read from Build on each
 * call.
 */
package com.elrelix.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.util.UserID;

/**
 * 设备信息，由AutoTrackUtil.register创建
 */
public class DeviceInfo {
	/**
	 * Null until createInstance; every later createInstance call replaces it.
	 */
	private static DeviceInfo instance;

	private Context mContext;
	private String mDid;
	private String mUserID;
	/**
	 * Pixel sizes at creation time, in the orientation of that moment; a later rotation does not
	 * update them.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	// "1" when the app may read the location, else "0"
	private String mLocationAuthStatus = "0";
	/**
	 * Stay 0.0 without a location permission or when no cached fix exists.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mDefImei = "";
	private String mMacAddr = "";
	private String mPhoneNumber = "";

	public static DeviceInfo createInstance(Context context) {
		// The application context lets the static instance hold it without pinning an Activity.
		instance = new DeviceInfo(context.getApplicationContext());
		return instance;
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	/**
	 * IMEI, MAC address, phone number and location stay empty (0 for the location) where the
	 * system refuses them.
	 */
	private DeviceInfo(Context context) {
		mContext = context;
		mDid = AutoTrackUtil.getInstance().getDeviceID(context);
		mUserID = UserID.getUserId(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		// If getDeviceId throws, getLine1Number is not reached, so both fields keep their ""
		// defaults.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mDefImei = tm.getDeviceId();
			mPhoneNumber = tm.getLine1Number();
		} catch (Exception e) {
			// no READ_PHONE_STATE, or not given to this app
		}
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A null connection info throws here too and is caught, leaving mMacAddr at "".
			mMacAddr = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			// no wifi service
		}
		// Either location permission is enough, and the status becomes "1" even when no fix is
		// found below.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationAuthStatus = "1";
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only the network provider's cached fix is read and no new fix is requested, so the
			// values can be old or stay 0.
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
		}
	}

	public void setUserID(String userID) {
		mUserID = userID;
		UserID.updateUserId(mContext, userID);
	}

	public String getUserID() {
		return mUserID;
	}

	public String getmDid() {
		return mDid;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getmMobileModel() {
		return Build.MODEL;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public String getLocationAuthStatus() {
		return mLocationAuthStatus;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getDefImei() {
		return mDefImei;
	}

	public String getMacAddr() {
		return mMacAddr;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
