/*
 * One message starts one request on the worker's own thread; the thread then quits, so each worker
 * answers once. The since value comes from NoteHandler.since, shared with the list sync.
 */
package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pribetro.tomatobrowser.net.UnreadApi;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.AppState;

import org.json.JSONObject;

/**
 * 未读便签数
 * 
 * Asks the server how many notes arrived since the last sync, stores the count in the
 * "unread_count" preference and AppState, and hands the reply to the UI handler as msg.obj.
 */
public class UnreadWorker {
	private HandlerThread thread = null;
	private Handler handler = null;
	private Handler uiHandler = null;
	Context context;

	public UnreadWorker(String name, Context ctx) {
		thread = new HandlerThread(name);
		thread.start();
		this.context = ctx;
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message's contents are ignored; any message starts the fetch.
				fetchUnread();
			}
		};
	}

	public void setHandler(Handler h) {
		uiHandler = h;
	}

	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	void fetchUnread() {
		String uid = PreferenceHelper.getString(context, "uid");
		UnreadApi api = new UnreadApi(context);
		api.setUnreadParams(uid, PreferenceHelper.getString(context, "token"), NoteHandler.since(context, uid));
		api.fetch();
		JSONObject response = api.getResponse();
		if (response != null) {
			JSONObject data = response.optJSONObject("data");
			// A reply without data.count keeps the previous count.
			if (data != null && data.has("count")) {
				AppState.count = data.optInt("count");
				PreferenceHelper.putInt(context, "unread_count", AppState.count);
			}
		}
		if (uiHandler != null) {
			Message reply = uiHandler.obtainMessage();
			// obj is the raw reply and is null when the server gave none.
			reply.obj = response;
			uiHandler.sendMessage(reply);
		}
		// Later messages go to a stopped looper and are not handled.
		thread.quit();
	}
}
