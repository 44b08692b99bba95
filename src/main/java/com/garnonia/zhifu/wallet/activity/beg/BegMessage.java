/*
 * Describes one beg request: its resource type, a resource token, a payment id and a template
 * number. It can encode itself as a Base64 JSON body for sending. It is created in one of two
 * ways: empty, then set up by prepare and given audio info through setAudioInfo before send
 * uploads it; or from a received Base64 string that is decoded into the same fields. The enum
 * converts between types and their names, and any unknown or null name becomes Text.
 */
package com.garnonia.zhifu.wallet.activity.beg;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader.ResourceType;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader.FileUploadCallback;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BegMessage {
	public enum BegResType {
		Text, Image, Audio, Gif;

		public static String toTypeString(BegResType type) {
			String s;
			switch (type) {
			case Text:
				s = "Text";
				break;
			case Image:
				s = "Image";
				break;
			case Audio:
				s = "Audio";
				break;
			case Gif:
				s = "Gif";
				break;
			default:
				s = "Text";
				break;
			}
			return s;
		}

		/**
		 * This is the inverse of toTypeString, and matching is case-sensitive: null, empty or
		 * unknown strings give Text, so "gif" in lower case also gives Text.
		 */
		public static BegResType fromTypeString(String typeString) {
			return "Text".equals(typeString) ? Text : "Image".equals(typeString) ? Image : "Audio".equals(typeString) ? Audio
					: "Gif".equals(typeString) ? Gif : Text;
			
		}
	}

	public interface BegStateCallback {
		public void onResult(String token);
	}

	BegResType begType;
	String resToken;
	FileUploader uploader;
	FileUploadCallback callback;
	String paymentId;
	int templateNum;
	Handler handler;

	public BegMessage() {
		templateNum = 0;
		// The handler is created on the calling thread, so this constructor needs a thread with a
		// Looper; prepare passes this handler to the audio uploader.
		handler = new Handler();
	}

	public BegMessage(String begInfo) {
		templateNum = 0;
		// The Base64 text is decoded with the platform default charset. If the JSON is malformed,
		// the exception is only printed, and begType and templateNum keep whatever values they had
		// (null and 0).
		String begInfo1 = new String(Base64.decode(begInfo, Base64.DEFAULT));
		try {
			JSONObject json = new JSONObject(begInfo1);
			// Null or missing fields become empty strings, and an empty type string maps to Text.
			begType = BegResType.fromTypeString(json.isNull("BegResType") ? "" : json.optString("BegResType"));
			resToken = json.isNull("ResToken") ? "" : json.optString("ResToken");
			paymentId = json.isNull("PretestPaymentId") ? "" : json.optString("PretestPaymentId");
			templateNum = json.optInt("templateNum", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String buildEncodedBody(Activity actionActivity, Handler mainHandler, String resToken) {
		JSONObject bodyJ = new JSONObject();
		// Only Text and Audio add fields, so Image and Gif produce the body "{}". begType must
		// already be set by prepare or the decoding constructor, because switching on null throws.
		switch (begType) {
		case Text:
			try {
				bodyJ.put("BegResType", BegResType.toTypeString(begType));
				// The body gets a newly generated id with a PPID_ prefix, not the paymentId field.
				bodyJ.put("PretestPaymentId", "PPID_" + RandomIdUtil.generateRandomId());
				bodyJ.put("templateNum", templateNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case Audio:
			try {
				bodyJ.put("BegResType", BegResType.toTypeString(begType));
				// Uses the resToken argument passed in by the session, not the field that
				// setAudioInfo fills.
				bodyJ.put("ResToken", resToken);
				bodyJ.put("PretestPaymentId", "PPID_" + RandomIdUtil.generateRandomId());
				bodyJ.put("templateNum", templateNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		return Base64.encodeToString(bodyJ.toString().getBytes(), Base64.DEFAULT);
	}

	public void prepare(BegResType type, FileUploadCallback uploadCallback) {
		begType = type;
		switch (type) {
		case Audio:
			callback = uploadCallback;
			// Only the Audio type creates an uploader and stores the callback that send depends
			// on.
			uploader = ResourceLoader.createProcessor(ResourceType.Audio, null, handler, uploadCallback, false);
			break;

		default:
			break;
		}

	}

	public void setAudioInfo(String audioInfo) {
		resToken = audioInfo;
	}

	public void send() {
		// A non-empty value goes to the uploader; null or empty goes straight to the stored
		// callback instead.
		if (resToken != null && !"".equals(resToken)) {
			uploader.onResInfo(resToken);
		}else {
			// nothing to upload: report completion with an empty token
			callback.onFileSaved("", "", null);
		}
	}

	public String getResToken() {
		return resToken;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public int getTemplateNum() {
		return templateNum;
	}
	public void setTemplateNum(int templateNum) {
		this.templateNum = templateNum;
	}

	/**
	 * Positions 1 and 2 map to drawables; every other position gives 0.
	 */
	public static int getDrawableRes(int position) {
		switch (position) {
		case 1:
			return R.drawable.beg_1;
		case 2:
			return R.drawable.beg_2;

		default:
			break;
		}
		return 0;
	}

}
