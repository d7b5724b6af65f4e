/*
 * Receives NoteSyncWorker replies on the service's handler. The text under "result" is parsed as
 * JSON. When its code is 200, ResponseChecker accepts it and the message's what is 15, a new
 * getList worker replaces the service's syncTask and is started with an empty message.
 */
package com.pribetro.tomatobrowser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;

import org.json.JSONObject;

class SyncResultHandler extends Handler {

	final SyncTomatoService service;
	
	SyncResultHandler(SyncTomatoService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		if (data.containsKey("result")) {
			String result = data.getString("result");
			JSONObject json = null;
			try {
				// Bad JSON, a missing "code" or a non-numeric code all land in the catch and are
				// only printed.
				json = new JSONObject(result);
				int status = Integer.valueOf(json.getString("code"));
				if (status == 200) {
					if (ResponseChecker.isSuccessResponse(json, service)) {
						if (msg.what == 15) {
							// 删除笔记成功
							service.syncTask = new NoteSyncWorker("getList", service, "", Action.GET_LIST);
							service.syncTask.setHandler(service.handler);
							service.syncTask.sendMessage(new Message());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
