package com.elrelix.util;

import android.graphics.Bitmap;

import com.elrelix.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {
	/**
	 * Writes folderName/fileName.png under filePath and then recycles bitmap, so the caller must
	 * not draw it again. The lock serializes writes. PNG is lossless, so the quality value 50 has
	 * no effect.
	 */
	public static void savePicture(String filePath, String folderName, String fileName, Bitmap bitmap) {
		synchronized (Constants.lock) {
			try {
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				if (w < 0 || h < 0) {
					return;
				}
				File saveFloder = new File(filePath, folderName);

				if (!saveFloder.exists()) {
					saveFloder.mkdirs();
				}

				File file = new File(saveFloder, fileName + ".png");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
					fos.flush();
				} finally {
					fos.close();
				}
				bitmap.recycle();

			} catch (IOException e) {
				TrackerLog.e("截屏失败!");
			}
		}
	}
}
