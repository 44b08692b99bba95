/*
 * Keeps every session in a static map keyed by a timestamp string, creates beg or send sessions
 * under new keys, and starts their flows by key. Nothing in this class removes entries, so a key
 * stays valid for the rest of the process.
 */
package com.garnonia.zhifu.wallet.activity.beg;

import android.app.Activity;
import android.os.Handler;
import android.text.format.Time;

import com.garnonia.zhifu.wallet.activity.beg.AudioSender.SendStateCallback;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage.BegStateCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BegSessionManager {
	private static Map<String, BegSession> sessions = new HashMap<String, BegSession>();
	private static String lastSendTo = "";

	public static BegSession getSession(String key) {

		return sessions.get(key);
	}

	public static String startBegSession() {
		String key = generateKey();
		sessions.put(key, new BegSession(BegSession.SessionType.BEGOPERATION, key,false));
		return key;
	}

	public static String startSendSession(boolean isPromotion) {
		String key = generateKey();
		sessions.put(key, new BegSession(BegSession.SessionType.SENDOPERATION, key,isPromotion));
		return key;
	}

	// session keys are the current time in RFC 2445 format
	private static String generateKey() {
		// Keys are only precise to the second, so two sessions started in the same second share a
		// key, and the later put replaces the earlier session.
		Time t = new Time();
		t.setToNow();
		return t.format2445();
	}

	public static String getLastSendTo() {
		return lastSendTo;
	}

	public static void setLastSendTo(String lastRedPacketSendTo) {
		BegSessionManager.lastSendTo = lastRedPacketSendTo;
	}

	public static void beginBeg(String key, BegStateCallback stateCallback, Activity actionActivity, Handler mainHandler) {
		// The key must come from a start call, because an unknown key returns null from the map.
		BegSession session = sessions.get(key);
		session.setStateCallback(stateCallback);
		session.beginUpload(actionActivity, mainHandler);
	}

	public static void sendAudio(SendStateCallback sendCallback, String audioInfo, String key, Activity actionActivity,
			Handler mainHandler) {
		BegSession session = sessions.get(key);
		// A session that has already uploaded reports sent at once and ignores the new audio info.
		if (session.uploaded) {
			sendCallback.onSent();
		}else {
			session.setSendCallback(sendCallback);
			session.setSendAudioInfo(audioInfo);
			session.beginSend(actionActivity, mainHandler);	
		}
	}

	public static String extractResToken(String transExtraMsg) {
		String s = "";
		try {
			JSONObject json = new JSONObject(transExtraMsg);
			// Only ResType 1, as written by AudioSender.toJson, yields a token; any other value,
			// or text that fails to parse, gives an empty string.
			if (json.optInt("ResType", 0) == 1) {
				s = json.isNull("ResToken") ? "" : json.optString("ResToken");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}
}
