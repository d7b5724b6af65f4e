package com.pribetro.tomatobrowser.util;

import java.io.File;
import java.util.HashMap;

/**
 * Fetches picture files into the cache, one download per URL at a time.
 */
public class TaskRegistry {

	private static final HashMap<String, Object> locks = new HashMap<String, Object>();

	/**
	 * True when the file is already there or was downloaded. A second caller for the same URL
	 * waits for the first and then finds the file.
	 */
	public static boolean loadFile(String url, TaskListener listener, String cachePath, ImageKind kind) {
		Object lock;
		synchronized (locks) {
			lock = locks.get(url);
			if (lock == null) {
				lock = new Object();
				locks.put(url, lock);
			}
		}
		synchronized (lock) {
			if (new File(cachePath).exists()) {
				return true;
			}
			return BitmapUtils.downloadWithRetry(url, cachePath, listener);
		}
	}
}
