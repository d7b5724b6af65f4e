/*
 * Owns a started HandlerThread and forwards messages to a CountrySyncHandler bound to its looper.
 * Each country sync therefore runs off the caller's thread, and the looper handles them one
 * message at a time.
 */
package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 按国家同步搜索引擎
 * 
 * 
 */
public class CountrySyncWorker {
	private HandlerThread thread = null;
	private CountrySyncHandler handler = null;
	private Handler workerHandler = null;
	Context context;

	/**
	 * 按国家同步搜索引擎
	 * 
	 * @param name
	 */
	public CountrySyncWorker(String name, Context ctx) {
		thread = new HandlerThread(name);
		thread.start();
		handler = new CountrySyncHandler(this, thread.getLooper());
		this.context = ctx;
	}

	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

}
