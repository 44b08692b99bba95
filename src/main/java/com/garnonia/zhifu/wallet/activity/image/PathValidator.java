package com.garnonia.zhifu.wallet.activity.image;

import java.io.File;

/**
 * Checks on the file path that a gallery Uri resolves to.
 */
public class PathValidator {

	/** True when the path names a file that exists. */
	public static boolean isExisting(String path) {
		return path != null && new File(path).exists();
	}

	/** True when the path is itself a content Uri rather than a file path. */
	public static boolean isContentUri(String path) {
		return path != null && path.startsWith("content://");
	}
}
