/*
 * Holds one outgoing audio send: an audio uploader from ResourceLoader, a payment id, a cover id
 * and the audio info to upload. A caller sets the audio info and calls upload, which hands that
 * info to the uploader. The callback given to the constructor receives the result, and the caller
 * stores the returned token with setResToken so that toJson can report it along with the cover id.
 */
package com.garnonia.zhifu.wallet.activity.beg;

import android.os.Handler;

import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader.ResourceType;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader.FileUploadCallback;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSender {
	private String resToken;
	private int coverId;
	private String paymentId;
	private FileUploader uploader;
	Handler handler;
	FileUploadCallback callback;
	private String audioInfo;
	private int limit;

	public AudioSender(FileUploader.FileUploadCallback callback,boolean isPromotion) {
		// Each sender gets a fresh random id; setPaymentId can replace it later.
		paymentId = RandomIdUtil.generateRandomId();
		coverId = 1;
		// Promotion senders get a limit of 110 and all others get 100; getLimit returns this value
		// unchanged.
		if (isPromotion)
			limit = 110;
		else
			limit = 100;
		this.callback = callback;
		handler = new Handler();
		uploader = ResourceLoader.createProcessor(ResourceType.Audio, null, handler, callback, false);
	}

	public void setResToken(String resToken) {
		this.resToken = resToken;
	}

	/**
	 * Sends the value from the most recent setAudioInfo call; if that was never called, the
	 * uploader receives null.
	 */
	public void upload() {
		uploader.onResInfo(audioInfo);
	}

	public void setAudioInfo(String sendAudioInfo) {
		audioInfo = sendAudioInfo;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setCoverId(int coverId) {
		this.coverId = coverId;
	}

	/**
	 * ResType is always 1 here, which is the value BegSessionManager.extractResToken checks before
	 * it reads ResToken.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ResToken", resToken);
			json.put("coverId", coverId);
			json.put("ResType", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public interface SendStateCallback {
		public void onSent();
	}

	/**
	 * Builds a new uploader from the same handler and callback, so the next upload runs on a new
	 * processor.
	 */
	public void resetUploader() {
		uploader = ResourceLoader.createProcessor(ResourceType.Audio, null, handler, callback, false);
	}

	public int getLimit() {
		return limit;
	}
}
