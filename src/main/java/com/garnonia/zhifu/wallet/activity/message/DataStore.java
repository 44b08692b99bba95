/*
 * Gives one shared DataStore through double-checked locking on a volatile field; building it
 * creates a BaseDiskCache in the ROOT image directory, and calling initRepository again replaces
 * that cache with a new one.
 */
package com.garnonia.zhifu.wallet.activity.message;

import com.garnonia.zhifu.wallet.activity.cache.BaseDiskCache;
import com.garnonia.zhifu.wallet.activity.cache.DiskCache;

public final class DataStore {

	private static volatile DataStore instance = null;

	public static DataStore getInstance() {
		if (instance == null) {
			synchronized (DataStore.class) {
				if (instance == null) {
					instance = new DataStore();
				}
			}
		}
		return instance;
	}


	DiskCache repository;
	
	private DataStore() {
		initRepository();
	}
	
	public void initRepository() {
		repository = new BaseDiskCache(ImageCategory.getDirectory(ImageCategory.ImageKind.ROOT));
	}
	
}
