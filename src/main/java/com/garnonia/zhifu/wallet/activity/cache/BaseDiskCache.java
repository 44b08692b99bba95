/*
 * File-backed DiskCache: getFile resolves a key as a file name inside the directory passed to it,
 * not the stored one, and removeFile deletes an existing file and ignores null.
 */
package com.garnonia.zhifu.wallet.activity.cache;

import java.io.File;

public class BaseDiskCache implements DiskCache {

	protected File directory;

	public BaseDiskCache(File dir) {
		if (dir == null) {
			throw new IllegalArgumentException("BaseDiscCache:argument must be not null");
		}
		this.directory = dir;
	}

	@Override
	public File getFile(File dir, String key) {
		return new File(dir, key);
	}

	@Override
	public void removeFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
