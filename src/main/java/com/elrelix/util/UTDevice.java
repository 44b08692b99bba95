/*
 * Returns a persistent device id kept in two copies under the same file name: one in internal
 * storage and one in the external storage root. It reads whichever copy exists and rewrites the
 * missing one. When neither exists, it generates a random UUID and saves it to both.
 */
package com.elrelix.util;

import android.content.Context;
import android.os.Environment;

import com.elrelix.constant.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

public class UTDevice {

	public static String getUtdid(Context context) {
		String saveID = "";

		try {
			File data = new File(context.getFilesDir(), Constants.DEVICE_ID_FILE);
			File sdcard = null;// 公用目录
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savePath = Environment.getExternalStorageDirectory();
				sdcard = new File(savePath, Constants.DEVICE_ID_FILE);
			}
			// When both copies exist, the internal one wins and the external one is not touched.
			if (data.exists()) {
				saveID = getDeviceID(data);
				if (sdcard != null && !sdcard.exists()) {
					saveDeviceID(sdcard, saveID);
				}
			} else if (sdcard != null && sdcard.exists()) {
				saveID = getDeviceID(sdcard);
				saveDeviceID(data, saveID);
			} else {
				saveID = UUID.randomUUID().toString();
				saveDeviceID(data, saveID);
				// sdcard is null when external storage is unmounted, and saveDeviceID skips null
				// files.
				saveDeviceID(sdcard, saveID);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return saveID;
	}

	/**
	 * Overwrites the whole file with the id.
	 */
	private static void saveDeviceID(File file, String deviceID) throws IOException {
		if (file != null) {
			if (!file.exists()) {
				file.createNewFile();
			}
			String content = EncodingUtils.getString(deviceID.getBytes(),"UTF-8");
			try (FileWriter fileWriter = new FileWriter(file)) {
				fileWriter.write(content);
			}
		}
	}

	private static String getDeviceID(File file) throws IOException {
		String str = null;
		if (file != null && file.exists()) {
			FileInputStream inputStream = new FileInputStream(file);
			str = TrackerHelper.readContent(inputStream);
		}
		return str;
	}
}
