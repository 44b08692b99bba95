/*
 * Uploads a chat image or voice file once three pieces of state are present, whatever order they
 * arrive in. These are the upload token from onToken, the resource name from onResInfo and, in
 * chat mode, the ChatRecord from attachRecord. Each of these entry points stores its value and
 * calls startUpload, which returns early until everything is present. It then builds a task,
 * rewrites the name to the stored file's name and waits briefly for the file. Finally it passes
 * file, token and task to the net.load ImageLoader.
 */
package com.garnonia.zhifu.wallet.activity.token.processor;

import android.os.Handler;
import android.os.SystemClock;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;

import java.io.File;

import org.jivesoftware.smack.packet.RequestTokenIQ;

/**
 * handle the uploading flow of chat files (audio & images)
 */
public class FileUploader implements RosterManager.TokenCallback {
	
	
	/**
	 * Set only by the handler constructor; used for onRecordReady and passed into voice tasks.
	 */
	FileUploadCallback callback;
	TokenUploadListener uploadTask;
	Handler handler;
	/**
	 * When true, attachRecord hides and deselects the record it receives.
	 */
	public boolean resetOnComplete = false;
	
	ImageKind fileType = ImageKind.IMAGE;
	ChatRecord record;
	String token;
	String resInfo;
	boolean isChat = true;
	
	/**
	 * Only the factory constructor sets this, and the image branch calls it, so image uploads need
	 * that constructor.
	 */
	UploadTaskFactory taskFactory;
	
	public static interface FileUploadCallback{
		public void onRecordReady(ChatRecord cr);	
		public void onFileSaved(String oldPath, String newPath, Handler handler);
	}
	
	public static interface UploadTaskFactory{
		public TokenUploadListener createTask(String resInfo, ChatRecord record);
	}

	/**
	 * @param type resource type
	 * @param audioHandler audio record state handler
	 * @param mFileUpLoadCallback callbacks for file uploading
	 * @param isChat if is used for chat
	 */
	public FileUploader(ImageKind type, Handler audioHandler, FileUploadCallback mFileUpLoadCallback, boolean... isChat) {
		WalletLogger.logDebug("doUpLoad create");
		this.fileType = type;
		this.handler = audioHandler;
		this.callback = mFileUpLoadCallback;
		// A missing varargs value means chat mode; only the first value is read.
		if (isChat.length == 0) {
			this.isChat = true;
		}else{
			this.isChat = isChat[0];
		}
	}
	
	public FileUploader(ImageKind type, UploadTaskFactory factory, boolean... isChat) {
		WalletLogger.logDebug("doUpLoad create");
		this.fileType = type;
		this.taskFactory = factory;
		// This constructor leaves handler and callback null, so onRecordReady is skipped and voice
		// tasks get nulls.
		if (isChat.length == 0) {
			this.isChat = true;
		}else{
			this.isChat = isChat[0];
		}
	}

	@Override
	public void onToken(RequestTokenIQ tokenIq) {
		WalletLogger.logDebug("comein ResourceTokenProcessor");
		WalletLogger.logDebug("Token received");
		token = tokenIq.getItem().getToken();
		startUpload();
	}

	/**
	 * set resource info (file name/path)
	 * @param resInfo resource info (file name/path) 
	 */
	public void onResInfo(String resInfo) {
		WalletLogger.logDebug("doUpLoad resInfo : " + resInfo);
		this.resInfo = resInfo;
		startUpload();
	}

	private void startUpload(){
		WalletLogger.logDebug("doUpLoad comein");
		// Empty strings count as absent, just like null.
		if (token == null || "".equals(token)) {
			return;
		}
		WalletLogger.logDebug("doUpLoad token pass");
		if (resInfo == null || "".equals(resInfo)) {
			return;
		}
		WalletLogger.logDebug("doUpLoad resInfo pass");
		// Outside chat mode the record is not required and may reach the task factory as null.
		if(isChat){
			if (record == null) {
				return;
			}
			if(callback!=null){
				callback.onRecordReady(record);
			}
		}
		WalletLogger.logDebug("doUpLoad ChatRecord pass");
		if(fileType == ImageKind.IMAGE){
			//thumb<->resInfo real file name
			uploadTask = taskFactory.createTask(resInfo, record);
			// Keeps text before the first dot: "abc.jpg" becomes "abcFULL.jpg", and "a.b.jpg"
			// becomes "aFULL.jpg".
			resInfo = resInfo.split("\\.")[0] + "FULL.jpg";
		}else if(fileType == ImageKind.VOICE){
			uploadTask = new VoiceUploadTask(resInfo, handler, callback);	
			//voice file is stored under its hashed name
			resInfo = FileNames
					.toSafeFileName(resInfo);
		}

		WalletLogger.logDebug("doUpLoad resInfo md5 : " + resInfo);
		// Kinds other than IMAGE and VOICE leave uploadTask and resInfo as they were.
		File file = new File(ImageCategory.getDirectory(fileType)+"/"+resInfo);
		//e.g. audio file is still saving in background
		if(!file.exists()){
			WalletLogger.logDebug("doUpload file does not exists. wait");
			// Runs i = 0 to 5, so up to six one-second sleeps block the calling thread.
			for(int i=0;i<=5;i++){
				SystemClock.sleep(1000);
				if(file.exists()){
					WalletLogger.logDebug("doUpload file exists now. to upload.");
					break;
				}
			}
		}
		if(!file.exists()){
			WalletLogger.logWarning("File not exists! return.");
			return;
		}
		ImageLoader.getInstance().uploadFile(file, token, uploadTask);
	}

	/**
	 * If resInfo is already known, the record takes it as body, gets the last recording duration
	 * when its own is zero, and is saved before being stored here.
	 */
	public void attachRecord(ChatRecord record) {
		
		// resInfo is set		
		if (resInfo != null && ! "".equals(resInfo) ) {
			record.setMsgBody(resInfo);
			if( record.getTotalTime()==0){
				record.setTotalTime(AudioRegistry.lastRecordDuration);
			}
			PacketRouter.getInstance().getChatMessageListener().saveMsg(record);
		}
		
		this.record = record;
		if(resetOnComplete) {
			record.visible = false;
			record.selected = false;
		}
		
		startUpload();
	}


	@Override
	public void onError(Exception e) {
		// Errors are only logged; no token is retried.
		WalletLogger.logWarning("ResourceTokenProcessor got error "+e.getClass().toString());			
		
	}
}
