/*
 * Owns a started HandlerThread whose looper runs a SiteSyncHandler, and sendMessage queues sync
 * requests there. The handler reads context, scope and listener from this worker and calls
 * saveLogos after replying.
 */
package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pribetro.tomatobrowser.util.Downloader;

/***
 * 同步网页
 * 
 * 
 */

public class SiteSyncWorker {
	private HandlerThread thread = null;
	private SiteSyncHandler handler = null;
	Handler listener = null;
	Context context;
	SyncScope scope;

	/**
	 * 同步网页
	 * 
	 * @param name
	 */
	public SiteSyncWorker(String name, Context ctx, SyncScope scope) {
		thread = new HandlerThread(name);
		thread.start();
		handler = new SiteSyncHandler(this, thread.getLooper());
		this.context = ctx;
		this.scope = scope;
	}

	/**
	 * 设置监听对象
	 * 
	 * @param h
	 */
	public void setListener(Handler h) {
		listener = h;
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 */
	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	/**
	 * 下载快捷图标数据
	 * 
	 * @param array
	 */
	void saveLogos(JSONArray array) {
		// Each site's logoUrl is downloaded as given, with no scheme added. An entry that is not
		// an object or lacks logoUrl is printed and skipped, and the remaining logos still
		// download.
		if (array != null && array.length() > 0) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					if (item != null && item.getString("logoUrl") != null) {
						Downloader.downloadSync(context, item.getString("logoUrl"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
