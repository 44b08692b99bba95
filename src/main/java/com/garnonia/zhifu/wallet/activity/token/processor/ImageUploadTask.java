/*
 * Handles the upload result for an image. On failure it hides and deselects the record and hands
 * what = 3 to the callback's handler. On success it sets the body to the server key plus ".jpg",
 * enables the record and hands over what = 4 with the record. It then renames the local thumbnail
 * and full image to key-based names and reports completion. handleMessage is called directly, so
 * the handler code runs synchronously on the calling thread instead of through its queue.
 */
package com.garnonia.zhifu.wallet.activity.token.processor;

import android.os.Handler;
import android.os.Message;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;

import java.io.File;

public class ImageUploadTask implements TokenUploadListener {
		
		/**
		 * The original thumbnail name, whose text before the first dot locates both local files.
		 */
		String imageInfo;
		ImageUploadCallback callback;
		ChatRecord chatRecord;
		
		public ImageUploadTask(String imageInfo, ChatRecord cr, ImageUploadCallback iLCallbak){
			this.imageInfo = imageInfo;
			this.chatRecord = cr;
			this.callback = iLCallbak;		
		}

		@Override
		public void onFailure(String error) {
			WalletLogger.logDebug("doUpLoad onUpLoadFailed");
			chatRecord.visible = false;
			chatRecord.selected = false;
			Message msgToActivity = Message.obtain();
			msgToActivity.what = 3;
			callback.getHandler().handleMessage(msgToActivity);		
		}
		@Override
		public void onSuccess(String key, String result) {			
			WalletLogger.logDebug("doUpLoad onUpLoadComplete");
			//完成上传
			//将本地文件改为按哈希命名
			String fullSaveName = key + "FULL" + ".jpg";
			String saveName = key + ".jpg";
			// Reported before any local file is renamed.
			callback.onHashReady(imageInfo, saveName);
			chatRecord.setMsgBody(saveName);
	
			chatRecord.enabled = true;
			Message msgToActivity = Message.obtain();
			msgToActivity.what = 4;
			msgToActivity.obj = chatRecord;
			callback.getHandler().handleMessage(msgToActivity);		
			
			File mSFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)+"/"+imageInfo.split("\\.")[0]+".jpg");
			File mhashSFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)+"/"+saveName);
			
			boolean canSRename = true;
			// An existing target is deleted first. If that delete fails the rename is skipped, and
			// renameTo's result is not checked.
			if(mhashSFile.exists()){
				canSRename = mhashSFile.delete();
			}
			
			if(canSRename){
				mSFile.renameTo(mhashSFile);
			}
							
			File mfFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)+"/"+imageInfo.split("\\.")[0]+"FULL.jpg");
			File hashFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)+"/"+fullSaveName);
			boolean canRename = true;
			if(hashFile.exists()){
				canRename = hashFile.delete();
			}
			
			if(canRename){
				mfFile.renameTo(hashFile);
			}		
			// Runs after both rename attempts, whether or not they succeeded.
			callback.onUploadDone(chatRecord);
		}
		
		public static interface ImageUploadCallback{
			
			public void onUploadDone(ChatRecord chatRecord);
			public void onHashReady(String imageInfo, String saveName);
			public Handler getHandler();
		};
}
