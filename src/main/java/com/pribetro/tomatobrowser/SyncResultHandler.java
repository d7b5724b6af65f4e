package com.pribetro.tomatobrowser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;

import org.json.JSONObject;

/**
 * Chains sync steps. Only a successful delete (what 15) starts the list fetch.
 */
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
			JSONObject j = null;
			try {
				j = new JSONObject(result);
				// "code" is read as a string and parsed. Only 200 continues. Any parse or JSON
				// error is printed and ends the chain.
				int status = Integer.valueOf(j.getString("code"));
				if (status == 200) {
					boolean is_success = ResponseChecker.isSuccessResponse(j, service);
					if (is_success) {
						if (msg.what == 15) {
							// 删除笔记成功
							service.syncTask = new NoteSyncWorker("getList", service, "", Action.GET_LIST);
							service.syncTask.setHandler(service.handler);
							Message msg1 = new Message();
							service.syncTask.sendMessage(msg1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
