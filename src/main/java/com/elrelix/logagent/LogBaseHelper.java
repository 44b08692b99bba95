/*
 * Appends text to a file inside the app's private files folder, creating the folder first when
 * needed; the crash handler uses it for its log.
 */
package com.elrelix.logagent;

import android.content.Context;

import com.elrelix.constant.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogBaseHelper {

	/**
	 * Appends msg to files<folder>/<fileName>, making the folder when missing.
	 */
	public static void writeToFile(Context context, String folder, String fileName, String msg) {
		// Holding Constants.lock2 serializes this with every other block locked on it, so
		// concurrent appends do not interleave their text.
		synchronized (Constants.lock2) {
			// The folder is concatenated to the path, so it must begin with "/", e.g. "/crash"
			// gives <filesDir>/crash.
			File dir = new File(context.getFilesDir().getAbsolutePath() + folder);
			dir.mkdirs();
			// The true flag opens the file for appending, so earlier entries are kept.
			try (FileWriter writer = new FileWriter(new File(dir, fileName), true)) {
				writer.write(msg);
			} catch (IOException e) {
				// A failed write is only printed; the message is lost and the caller is not told.
				e.printStackTrace();
			}
		}
	}
}
