/*
 * Gives every caller one shared pool that runs submitted tasks in the background.
 */
package com.elrelix.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoTrackerThreadPool {
	/**
	 * At most ten tasks run at once; further ones wait in the queue.
	 */
	private ExecutorService mService = Executors.newFixedThreadPool(10);
	private static AutoTrackerThreadPool instance = new AutoTrackerThreadPool();
	
	public static void execute(Runnable command) {
		instance.mService.execute(command);
	}

	
}
