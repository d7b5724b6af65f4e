/*
 * IntentService that, for each intent, collects numeric note titles from NoteStore into one
 * comma-separated string. It hands that string under "itid" to a multi-delete NoteSyncWorker.
 * Replies arrive on SyncResultHandler, which may replace syncTask with a list fetch, so the two
 * classes share that field.
 */
package com.pribetro.tomatobrowser;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribetro.tomatobrowser.database.NoteStore;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;

import java.util.Iterator;
import java.util.List;

public class SyncTomatoService extends IntentService {

	private static String serviceName = "tomato_sync";
	NoteSyncWorker syncTask;
	
	/**
	 * The handler is created along with the service, so it binds to the thread that constructs the
	 * service, not the worker thread that runs onHandleIntent.
	 */
	Handler handler = new SyncResultHandler(this);
	
	public SyncTomatoService() {
		super(serviceName);
	}
	
	public SyncTomatoService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		syncTask = new NoteSyncWorker("delete_multi", this, "", Action.MULTI_DEL);
		syncTask.setHandler(handler);
		
		// 执行同步相关逻辑， 同步前先删除服务器端的对应笔记
		List<NoteItemBase> list = NoteStore.getInstance(this).loadActionTwoNotes(2);
		
    	// Builds a comma-separated id list from the trimmed note titles. Titles "12", "", "3000000000",
    	// "abc" and " 7 " give "12,7,".
    	Iterator<NoteItemBase> it = list.iterator();
    	String itid = "";
    	while (it.hasNext()) {
    		NoteItemBase note = it.next();
    		String title = note.getTitle().trim();
    		// Blank titles, titles that are not numbers and values above Integer.MAX_VALUE are left out.
    		if (title.length() > 0) {
    			try {
    				// Numbers too large even for long throw and are skipped by the catch. Negative
    				// numbers pass this test.
    				if (Long.valueOf(title) > Integer.MAX_VALUE) {
    					continue;
    				}
    			} catch (NumberFormatException e) {
    				continue;
    			}
				itid += title + ",";
			}
    	}
    	
    	// Nothing is sent when no title qualified. Otherwise the trailing comma is cut, so "12,7,"
    	// becomes "12,7".
    	if (itid.trim().length() > 0) {
    		itid = itid.substring(0, itid.length() - 1);
    		Message msg = new Message();
    		Bundle data = new Bundle();
    		data.putString("itid", itid);
    		msg.setData(data);
    		syncTask.sendMessage(msg);
    	}
	}
}
