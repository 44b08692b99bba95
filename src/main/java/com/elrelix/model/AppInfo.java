/*
 * Describes the host app: createInstance fills the package name and its versionName from an
 * Activity, while the channel, UBA and developer device ids stay null until their setters are
 * called.
 */
package com.elrelix.model;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 接入应用的信息
 */
public class AppInfo {
	private String mProductID;
	/**
	 * Starts as "", which is kept when the package lookup below throws.
	 */
	private String mProductVersion = "";
	private String mChannelID;
	private String mUbaID;
	private String mDevDeviceID;

	/**
	 * The product is the app's package, its version the package's versionName.
	 */
	public static AppInfo createInstance(Activity activity) {
		AppInfo info = new AppInfo();
		info.mProductID = activity.getPackageName();
		try {
			// Flags 0 asks for the basic package info only, which is enough for versionName.
			info.mProductVersion = activity.getPackageManager().getPackageInfo(info.mProductID, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// stays ""
		}
		return info;
	}

	public String getProductID() {
		return mProductID;
	}

	public String getmProductVersion() {
		return mProductVersion;
	}

	public String getChannelID() {
		return mChannelID;
	}

	public void setChannelID(String channelID) {
		mChannelID = channelID;
	}

	public String getUbaID() {
		return mUbaID;
	}

	public void setUbaID(String ubaID) {
		mUbaID = ubaID;
	}

	public String getDevDeviceID() {
		return mDevDeviceID;
	}

	public void setDevDeviceID(String devDeviceID) {
		mDevDeviceID = devDeviceID;
	}
}
