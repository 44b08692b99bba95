/*
 * Thread that uploads at most three of the crash files it was given, posting each file's text as a
 * JSON body through the shared HTTP client and deleting the file only after an HTTP 200 reply.
 */
package com.garnonia.zhifu.wallet.activity.logging;

import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.net.HttpClientHolder;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * 开始上传数据，最多一次性只上传三个文件
 * 
 */
public class LogSender extends Thread {
	private static final int sendfileListNumber = 3;

	private List<File> files;

	public LogSender(List<File> files) {
		this.files = files;
	}

	@Override
	public void run() {
		String uploadSwitch = "";

		// 上传开关为空或没有文件时不进行上传。
		if (TextUtils.isEmpty(uploadSwitch) || files == null
				|| files.size() <= 0) {
			return;
		}

		int filesSize = 0;
		// Caps the batch: five files give 3 uploads, two give 2; files after the third are left
		// untouched.
		if (files.size() > sendfileListNumber) {
			filesSize = sendfileListNumber;
		} else {
			filesSize = files.size();
		}
		for (int i = 0; i < filesSize; i++) {
			// Only the bare file name reaches WalletLogger.readFile and deleteFile, not the full
			// path.
			String fileName = files.get(i).getName();

			String logJson = WalletLogger.readFile(fileName);

			HttpPost post = new HttpPost("https://send_log_uri");// 创建HttpPost对象
			post.addHeader("Accept", "text/xml,text/javascript,text/html");
			post.addHeader("Content-Type", "application/json;charset=UTF-8");

			try {
				post.setEntity(new StringEntity(logJson));
				HttpResponse resp = HttpClientHolder.getHttpClient().execute(post);
				// Any other status or an exception leaves the file in place and moves on to the
				// next one.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					WalletLogger.deleteFile(fileName);
				}
			} catch (Exception e) {
				WalletLogger.logError(
						"An error occurred when call the method {SendWorker->run()}",
						e);
			}
		}
	}

}
