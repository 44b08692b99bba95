/*
 * Reads and overwrites a user id stored in one file in internal storage. getUserId returns "" when
 * the file is absent. updateUserId writes only when the file already exists, so neither method
 * ever creates it.
 */
package com.elrelix.util;

import android.content.Context;

import com.elrelix.constant.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class UserID {

	public static String getUserId(Context context) {
		String userId = "";

		try {
			File userFile = new File(context.getFilesDir(), Constants.USER_TAG);
			if (userFile.exists()) {
				// readContent joins the file's lines without line breaks, so a stored id comes
				// back as a single line.
				userId = getUserIdFromFile(userFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return userId;
	}

	public static void updateUserId(Context context, String userId) {
		try {
			File userFile = new File(context.getFilesDir(), Constants.USER_TAG);
			// Does nothing when the file is missing; the new id is then dropped.
			if (userFile != null && userFile.exists()) {
				saveUserId(userFile, userId);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void saveUserId(File userFile, String userId)
			throws IOException {
		// Overwrites the file, replacing any previous id.
		if (userFile != null) {
			if (!userFile.exists()) {
				userFile.createNewFile();
			}
			String content = EncodingUtils
					.getString(userId.getBytes(), "UTF-8");
			try (FileWriter fileWriter = new FileWriter(userFile)) {
				fileWriter.write(content);
			}
		}
	}

	private static String getUserIdFromFile(File file) throws IOException {
		String str = null;
		if (file != null && file.exists()) {
			FileInputStream inputStream = new FileInputStream(file);
			str = TrackerHelper.readContent(inputStream);
		}
		return str;
	}
}
