/*
 * Turns the reply to a token request into a media action. The reply's token string is used as the
 * download URL, and the kind passed at construction picks the path. Images go to the
 * PictureDisposer with resInfo as the file name, and voice goes to ResourceLoader for playback
 * with the chat record and handler. All inputs are fixed at construction, so one instance handles
 * one reply.
 */
package com.garnonia.zhifu.wallet.activity.audio;

import android.os.Handler;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager.TokenCallback;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;

import org.jivesoftware.smack.packet.RequestTokenIQ;

/**
 * 用于下载媒体文件的Hook
 * 从推送Token返回结果中抽取信息，根据参数要求执行后续动作，如，下载语音，下载图片。
 */
public class ResourceUrlProcessor implements TokenCallback {
	/**
	 * 媒体文件类型，区分出图片、语音
	 */
	ImageCategory.ImageKind resourceType;
	/**
	 * 当需要下载指定图片，保存到本地时，用于做出引用
	 */
	PictureDisposer pictureDisposer;
	/**
	 * 对于图片内容，保存的是文件名
	 * 对于语音内容，保存的是语音原始下载url，需要重新组织。
	 */
	String resInfo;
	/**
	 * 对语音消息更新到UI的Handler引用
	 */
	Handler handler;
	/**
	 * UI引用，用于图片消息更新
	 */
	ImageView imageView;
	/**
	 * 聊天记录对象
	 */
	ChatRecord chatRecord;

	/**
	 * @param cr 聊天记录对象
	 * @param resourceTypeIn 媒体文件类型，区分出图片、语音
	 * @param resInfo  对于图片内容，保存的是文件名
	 * 			对于语音内容，保存的是语音原始下载url，需要重新组织。
	 * @param pictureDisposer  当需要下载指定图片，保存到本地时，用于做出引用
	 * @param handler 用于处理加载语音消息的情景。
	 * @param imageView 需要更新的图片控件，可为null
	 */
	public ResourceUrlProcessor(ChatRecord cr,ImageCategory.ImageKind resourceTypeIn, String resInfo,
			PictureDisposer pictureDisposer,Handler handler, ImageView imageView) {
		this.resourceType = resourceTypeIn;
		this.pictureDisposer = pictureDisposer;
		this.resInfo = resInfo;
		this.handler = handler;
		this.imageView= imageView;
		this.chatRecord = cr;
	}
	
	@Override
	public void onToken(RequestTokenIQ resultData) {
		WalletLogger.logDebug("comein ResourceUrlProcessor");
		// The token carried by the reply is itself the resource URL, for both images and voice.
		String resUrl = resultData.getItem().getToken();
		if (this.resourceType == ImageCategory.ImageKind.IMAGE) {
			if(this.imageView!=null){
				// This runs only when a view was supplied; downAndSetImage below runs for every
				// image either way.
				pictureDisposer.downAndSetFullImage(resInfo,imageView,resUrl);
				//更新一次UI对应位置的ImageView 控件
			}
			pictureDisposer.downAndSetImage(resInfo, resUrl);
		} else if (this.resourceType == ImageCategory.ImageKind.VOICE) {
			// Kinds other than IMAGE and VOICE fall through with no action.
			ResourceLoader.playAudioFile(handler, chatRecord,resUrl);
		}
		
	}

	@Override
	public void onError(Exception e) {
		// Only the exception's class is logged and no caller or UI is notified, so the image or
		// voice is simply not loaded.
		WalletLogger.logWarning("ResourceUrlProcessor got error " + e.getClass().toString());
	}

}
