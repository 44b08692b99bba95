/*
 * Contract for turning cache keys into files within a directory and deleting cache files.
 */
package com.garnonia.zhifu.wallet.activity.cache;

import java.io.File;

public interface DiskCache {
	
	File getFile(File dir, String key);
	
	void removeFile(File file);
}
