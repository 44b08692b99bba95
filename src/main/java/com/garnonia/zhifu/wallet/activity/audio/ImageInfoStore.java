package com.garnonia.zhifu.wallet.activity.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * 用于存储token，对应的图片Url
 */
public class ImageInfoStore {
	/**
	 * The preferences are read at class load, so MyApp must already exist.
	 */
	private static SharedPreferences prefs = MyApp.getInstance().getSharedPreferences("ImageInfoStore", Context.MODE_PRIVATE);
	
	/**
	 * 保存token，url
	 * @param token
	 * @param imageUrl
	 */
	public static void saveImageUrl(String token,String imageUrl){
		SharedPreferences.Editor e = prefs.edit();
		e.putString(token, imageUrl);
		// This write is synchronous on the calling thread.
		e.commit();
	}
	
	/**
	 * 通过token得到，对应的url
	 * @param token
	 */
	public static String getImageUrl(String token){
		return prefs.getString(token, "");
	}
	
}
