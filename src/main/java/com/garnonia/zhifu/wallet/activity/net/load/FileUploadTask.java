/*
 * Uploads a local file with the qiniu IO client using the given upload token, letting the service
 * assign the key. CRC checking is on, and a custom x:arg parameter is sent and read back from the
 * response. On both success and failure, the file path is removed from the engine's pending set
 * before the optional listener is told the hash or the error.
 */
package com.garnonia.zhifu.wallet.activity.net.load;

import android.net.Uri;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;

import org.json.JSONObject;

public class FileUploadTask implements Runnable {
	private ImageLoaderEngine cache;
	private Uri fileUri;
	private String token;
	private TokenUploadListener listener;

	public FileUploadTask(Uri fileUri, ImageLoaderEngine cache, String token,
			TokenUploadListener listener) {
		this.fileUri = fileUri;
		this.token = token;
		this.cache = cache;
		this.listener = listener;

	}

	@Override
	public void run() {
		String key = IO.UNDEFINED_KEY;
		PutExtra extra = new PutExtra();
		extra.checkCrc = 1;
		extra.params.put("x:arg", "value");
		WalletLogger.logDebug("上传中");
		JSONObjectRet ret = new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject response) {
				String hash;
				String arg;
				try {
					// A response without hash is turned into a failure. A missing x:arg only
					// yields an empty string.
					hash = response.getString("hash");
					arg = response.optString("x:arg", "");
				} catch (Exception e) {
					handleError(e.getMessage());
					return;
				}

				handleSuccess(hash, arg);
				WalletLogger.logDebug("上传成功! " + hash);

			}

			@Override
			public void onFailure(Exception ex) {
				handleError(ex.getMessage());

			}

		};
		IO.putFile(MyApp.getInstance(), token, key, fileUri, extra, ret);
	}

	private void handleError(String error) {
		cache.unmarkPending(fileUri.getPath());
		if (listener != null) {
			listener.onFailure(error);
		}
		WalletLogger.logInfo("错误: " + error);

	}

	private void handleSuccess(String hash, String arg) {
		cache.unmarkPending(fileUri.getPath());
		if (listener != null) {
			listener.onSuccess(hash, arg);
		}

	}

}
