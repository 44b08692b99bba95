/*
 * Handles a finished voice upload. It copies the local recording to a file named after the server
 * key plus ".amr" in the voice directory, keeping the original. It then adds the old and new names
 * to AudioRegistry.recordFiles and hands the new name and server result to the callback. A failed
 * upload does nothing.
 */
package com.garnonia.zhifu.wallet.activity.token.processor;

import android.os.Handler;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VoiceUploadTask implements TokenUploadListener {
		
		/**
		 * The unhashed name; both file names below pass through toSafeFileName, as FileUploader
		 * does when locating the voice file.
		 */
		String audioPath;
		FileUploader.FileUploadCallback callback;
		Handler handler;
		
		public VoiceUploadTask(String audioInfo, Handler resultHandler, FileUploader.FileUploadCallback mAudioUpLoadCallback){
			this.audioPath = audioInfo;
			this.handler = resultHandler;
			this.callback = mAudioUpLoadCallback;
		}

		@Override
		public void onFailure(String error) {
					
		}
		
		@Override
		public void onSuccess(String key, String result) {			
			//完成上传
			//将本地文件放到聊天目录
			String fileName = key+".amr";
			 File mFile = new File(ImageCategory.getDirectory(ImageKind.VOICE)+"/"+FileNames.toSafeFileName(fileName));
			 File mNativeFile = new File(ImageCategory.getDirectory(ImageKind.VOICE)+"/"+FileNames.toSafeFileName(audioPath));
			
			 // try-with-resources closes both streams. Copy errors are only logged, and the
			 // registry update and callback still run afterwards.
			 try(FileOutputStream out = new FileOutputStream(mFile); 
				    FileInputStream in = new FileInputStream(mNativeFile)){ 
				    byte[] buffer = new byte[1024]; 
				    int len; 
				    // read returns -1 at end of stream, which ends the loop.
				    while ((len = in.read(buffer)) > 0) { 
				      out.write(buffer, 0, len); 
				    } 
			 }catch(Exception e){
				 WalletLogger.logWarning(e.getMessage());
			 }
			
			AudioRegistry.recordFiles.add(new String[] {audioPath, fileName});
		    // Arguments go in order: the key-based name, then the server result, then the handler.
		    callback.onFileSaved(fileName, result, handler);
		}	

}
