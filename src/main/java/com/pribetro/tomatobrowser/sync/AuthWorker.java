package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pribetro.tomatobrowser.net.UserAction;
import com.pribetro.tomatobrowser.net.UserApi;

/**
 * 用户请求：检查邮箱、注册、登录
 * 
 * Runs one account request on its own thread and hands the reply to the callback: what 2 for a
 * login, 3 for a registration, 4 for a mail check, with the reply text under "result" (left out
 * when the server gave no reply).
 */
public class AuthWorker {
	private HandlerThread thread = null;
	private Handler handler = null;
	private Handler callback = null;
	Context context;
	UserAction action;

	public AuthWorker(String name, Context ctx, UserAction action) {
		thread = new HandlerThread(name);
		thread.start();
		this.context = ctx;
		this.action = action;
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				request(msg.getData());
			}
		};
	}

	public void setCallback(Handler h) {
		callback = h;
	}

	public void enqueue(Message msg) {
		handler.sendMessage(msg);
	}

	void request(Bundle data) {
		UserApi api = new UserApi(context, action);
		if (action == UserAction.CHECK) {
			api.setUsername(data.getString("mail"));
		} else {
			api.setCredentials(data.getString("mail"), data.getString("password"));
		}
		api.fetch();
		Message reply = callback.obtainMessage();
		reply.what = action == UserAction.LOGIN ? 2 : action == UserAction.REGISTER ? 3 : 4;
		if (api.getResponse() != null) {
			reply.getData().putString("result", api.getResponse().toString());
		}
		callback.sendMessage(reply);
		thread.quit();
	}
}
