/*
 * Holds one eagerly created StorageStateInfo, returned by getInstance; the class keeps no other
 * state.
 */
package com.elrelix.logagent;

/**
 * 存储状态
 */
public class StorageStateInfo {
	private static StorageStateInfo instance = new StorageStateInfo();

	public static StorageStateInfo getInstance() {
		return instance;
	}
}
