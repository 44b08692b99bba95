/*
 * Parses the decoded splash manifest, a JSON object whose splash_version string is read on its own
 * and whose splash_img_url array lists entries with a resolution and a url. The same text is
 * parsed separately by each method.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashJsonParser {
	public static ArrayList<SplashImage> parseSplashImages(String content) throws JSONException {
		ArrayList<SplashImage> imageList = new ArrayList<SplashImage>();
		JSONObject jsonObject = new JSONObject(content);
		JSONArray jsonArray = jsonObject.getJSONArray("splash_img_url");
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			jsonObject = jsonArray.getJSONObject(i);
			String resolution = jsonObject.getString("resolution");
			// Resolution is written height first and split on "x", so "1920x1080" gives height
			// 1920 and width 1080. A non-numeric part makes Float.valueOf throw
			// NumberFormatException.
			String[] str = resolution.split("x");
			float height = Float.valueOf(str[0]);
			float width = Float.valueOf(str[1]);
			SplashImage image = new SplashImage(height, width, jsonObject.getString("url"));
			imageList.add(image);
		}
		return imageList;
	}

	/**
	 * 从参数content中取出splash_version字符串
	 */
	public static String parseSplashVersion(String content) throws JSONException {
		JSONObject jsonObject = new JSONObject(content);
		return jsonObject.getString("splash_version");
	}
}
