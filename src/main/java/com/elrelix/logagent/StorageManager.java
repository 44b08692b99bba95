/*
 * Appends a log message to a logs folder on its own thread and, when asked, zips that folder under
 * the app's files directory and uploads it. run calls writeAutoModel, which writes the message and
 * then may call CheckAndSend. The upload reports back through the OnHttpListener methods: a
 * finished upload deletes the files that were zipped, while start and error do nothing.
 */
package com.elrelix.logagent;

import android.content.Context;

import com.elrelix.model.DeviceInfo;
import com.elrelix.model.OnHttpListener;
import com.elrelix.util.HttpHelper;
import com.elrelix.util.TrackerLog;
import com.elrelix.util.ZipUtil;

import java.io.File;

public class StorageManager extends Thread implements OnHttpListener {
	private Context mContext;
	private StorageStateInfo mStorageStateInfo = StorageStateInfo.getInstance();
	private String mFileName ;
	private String mAutoMessage ;
	private boolean isSend ;
	/**
	 * Snapshot of the logs folder taken just before zipping; volatile so that onHttpFinish,
	 * possibly running on another thread, sees the array CheckAndSend stored.
	 */
	private volatile File[] mZippedFiles;

	StorageManager(Context context,String behaviourStatus, String pageID,
			String appID, String visitTime, String locationLat,
			String locationLon, String deviceID, String visitorID,
			String sessionID, String screenWidth,
			String[] differences) {
		mContext = context;

	}

	/**
	 * The constructor that fills the fields run reads: fileName and message go to writeAutoModel,
	 * and isSend decides whether the folder is then zipped and uploaded.
	 */
	StorageManager(Context context, String fileName,boolean isSend, String message) {
		mContext = context;
		mAutoMessage = message;
		mFileName = fileName;
		this.isSend = isSend;
	}

	public void run() {

		writeAutoModel(mFileName,isSend);

	}

	private void writeAutoModel(String fileName,boolean isSend) {
		String folder = "/" + "logs"; 
		LogBaseHelper.writeToFile(mContext, folder, fileName, mAutoMessage);
		 if(isSend){
			 CheckAndSend(); 
		 }
		

	}

	/**
	 * The class is also locked, so calls on all StorageManager instances are serialized.
	 */
	private synchronized void CheckAndSend() {
		synchronized (StorageManager.class) {
		TrackerLog.e("synchronized", "into-[CheckAndSend]");
		String  deviceID = DeviceInfo.getInstance().getmDid();
		String  newpath = mContext.getFilesDir().getAbsolutePath() + "/logs" ;
		String filesPath = mContext.getFilesDir().getAbsolutePath();
		File file = new File(newpath);
		
		
		
		if (file.exists()) {
			try {
				// Taken before zipping, so a log written while the zip is being built is not in
				// this snapshot and survives the later delete.
				mZippedFiles = file.listFiles();
				// One archive per device ID, at filesDir/deviceID.zip, rebuilt at the same path on
				// each send.
				ZipUtil.zipFolder(newpath, filesPath + "/" + deviceID + ".zip");
			

				File zipFile = new File(filesPath + "/" + deviceID + ".zip");
				HttpHelper.upload(mContext, zipFile, HttpHelper.getUploadLogURL(), this);


			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// If zipping or uploading runs out of memory, every entry in the logs folder is
				// deleted rather than kept for a later try.
				if(file.exists()){
					File[] files = file.listFiles();
					for (File   subfile:files){
					subfile.delete();
					}
				}
			}

			TrackerLog.e("synchronized", "out-[CheckAndSend]");

		}
		}

	}

	@Override
	public void onHttpStart() {
	}

	/**
	 * 日志上传成功后，删除已打包上传的日志文件
	 */
	@Override
	public void onHttpFinish(Object sender) {
		// Only the entries listed in logs when the zip was built are removed. onHttpError leaves
		// them in place, so they go out with the next send.
		File[] files = mZippedFiles;
		if (files != null) {
			for (File subfile : files) {
				subfile.delete();
			}
		}

	}

	@Override
	public void onHttpError() {
	}
	
}
