/*
 * Builds a flat zip archive from the regular files of one folder; subfolders and their contents
 * are not included.
 */
package com.elrelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Packs the files directly inside folderPath, each under its own name, into zipPath (replaced
	 * if it exists).
	 */
	public static void zipFolder(String folderPath, String zipPath) throws IOException {
		// listFiles gives null when the path is not a readable folder; the loop condition then
		// leaves an empty archive.
		File[] files = new File(folderPath).listFiles();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			byte[] buffer = new byte[8192];
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].isFile()) {
					continue;
				}
				// Entries use bare file names, which cannot collide since all files come from the
				// same folder.
				out.putNextEntry(new ZipEntry(files[i].getName()));
				InputStream in = new FileInputStream(files[i]);
				try {
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Each input is closed even when a write fails, and the outer finally closes
					// and finishes the archive.
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}
}
