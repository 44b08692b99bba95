/*
 * Ties one key to a beg or a send flow. A BEGOPERATION session owns a BegMessage whose upload
 * result is sent as a chat message to the member. A SENDOPERATION session owns an AudioSender
 * whose upload result is kept and reported through SendStateCallback. The constructor creates only
 * the object that matches its type, so beginUpload belongs to beg sessions and the sender methods
 * belong to send sessions. A beg flow needs setMember and setStateCallback before beginUpload; a
 * send flow needs setSendCallback and setSendAudioInfo before beginSend.
 */
package com.garnonia.zhifu.wallet.activity.beg;

import android.app.Activity;
import android.os.Handler;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader.FileUploadCallback;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgUiNotifier;
import com.garnonia.zhifu.wallet.activity.beg.AudioSender.SendStateCallback;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage.BegResType;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage.BegStateCallback;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class BegSession {
	public enum SessionType {
		BEGOPERATION, SENDOPERATION
	}

	private AudioSender sender;
	private BegMessage begMessage;
	private Activity activity;
	private Handler handler;
	private BegStateCallback stateCallback;
	private SendStateCallback sendCallback;
	private String key;
	private UserProfile member;
	public SessionType operationType;
	/**
	 * Set once the send upload reports a token; after that, BegSessionManager.sendAudio reports
	 * success without uploading again.
	 */
	public boolean uploaded;

	BegSession(SessionType operationTypeIn, String key2, boolean isPromotion) {
		uploaded = false;
		key = key2;
		operationType = operationTypeIn;
		switch (operationTypeIn) {
		case BEGOPERATION:
			begMessage = new BegMessage();
			// Upload completion calls onUploaded, which sends the chat message and then reports
			// the session key.
			begMessage.prepare(BegResType.Audio, new FileUploadCallback() {

				@Override
				public void onRecordReady(ChatRecord record) {

				}

				@Override
				public void onFileSaved(String resToken, String newPath, Handler handler) {
					WalletLogger.logDebug("FileUpLoadCallback hash :" + resToken + ",value : " + newPath);
					onUploaded(resToken);

				}
			});
			break;
		case SENDOPERATION:
			sender = new AudioSender(new FileUploadCallback() {

				@Override
				public void onRecordReady(ChatRecord record) {

				}

				@Override
				public void onFileSaved(String resToken, String newPath, Handler handler) {
					WalletLogger.logDebug("FileUpLoadCallback hash :" + resToken + ",value : " + newPath);
					// The token is stored before the flag and onSent, so buildSendJson already
					// includes it when the send callback runs.
					sender.setResToken(resToken);
					uploaded = true;
					sendCallback.onSent();
				}
			},isPromotion);

			break;
		default:
			break;

		}
	}

	public void setMember(UserProfile profile) {
		member = profile;
		// Registers a notifier aimed at the member's jid; its sync and message handlers do
		// nothing.
		MsgHolder.addChatNotifier(new MsgUiNotifier() {

			@Override
			public void onSync() {

			}

			@Override
			public String getTargetName() {
				return member.getJid();
			}

			@Override
			public void onMessage(ChatRecord record) {

			}
		});
	}

	public UserProfile getMember() {
		return member;
	}

	public void setStateCallback(BegStateCallback callback) {
		stateCallback = callback;
	}

	public void beginUpload(Activity actionActivity, Handler mainHandler) {
		activity = actionActivity;
		handler = mainHandler;
		begMessage.send();
	}

	public void beginSend(Activity actionActivity, Handler mainHandler) {
		activity = actionActivity;
		handler = mainHandler;
		sender.upload();
	}

	/**
	 * Sends the encoded body to the member's name and jid through the router, then reports this
	 * session's key to the state callback, not the token.
	 */
	private void onUploaded(String resToken) {
		PacketRouter.getInstance().getChatMessageListener()
				.sendMsg(member.getName(), buildMessageBody(activity, handler, resToken), member.getJid(), "0", 6003001);
		stateCallback.onResult(key);
	}

	private String buildMessageBody(Activity actionActivity, Handler mainHandler, String resToken) {
		String bodyS = begMessage.buildEncodedBody(actionActivity, mainHandler, resToken);
		WalletLogger.logDebug("message body : " + bodyS);
		return bodyS;
	}

	public BegMessage getBegMessage() {
		return begMessage;
	}

	public void setPaymentId(String paymentId) {
		sender.setPaymentId(paymentId);
	}

	public String getSendPaymentId() {
		return sender.getPaymentId();
	}

	/**
	 * The value becomes the coverId that buildSendJson writes.
	 */
	public void setPaymentScenes(int paymentScenes) {
		sender.setCoverId(paymentScenes);
		
	}

	public String buildSendJson() {
		return sender.toJson();
	}

	public void setSendCallback(SendStateCallback callback) {
		sendCallback = callback;
		
	}

	public void setSendAudioInfo(String sendAudioInfo) {
		sender.setAudioInfo(sendAudioInfo);
		
	}

	/**
	 * Only the sender's uploader is rebuilt; the uploaded flag keeps its value, so sendAudio still
	 * skips sending once it is true.
	 */
	public void reset(Handler createHandler) {
		sender.resetUploader();
		
	}

	public int getLimit() {
		return sender.getLimit();
	}
}
