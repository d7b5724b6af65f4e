/*
 * For each intent, on the IntentService worker thread, asks a SiteSyncWorker for up to 500
 * "searchurl" entries. The scope comes from the "country" preference, a different key from
 * GlobalContext's "country_pre". The reply handler takes no action on what it receives.
 */
package com.pribetro.tomatobrowser;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.SiteSyncWorker;
import com.pribetro.tomatobrowser.sync.SyncScope;

public class LoadingService extends IntentService {

	public LoadingService() {
		super("loading");
	}

	@Override
	protected void onHandleIntent(Intent arg) {
	    Message msg = new Message();
		Bundle data = new Bundle();
		SiteSyncWorker wrk = null;
		// A non-blank value other than "global" selects NATION with that country; anything else
		// selects GLOBAL with "global".
		if(PreferenceHelper.getString(this,"country")!=null && PreferenceHelper.getString(this,"country").trim().length()>0){
			if(!PreferenceHelper.getString(this,"country").equals("global")){
				wrk = new SiteSyncWorker("searchurl",this,SyncScope.NATION);
				data.putString("country", PreferenceHelper.getString(this,"country"));
			}else{
				wrk = new SiteSyncWorker("searchurl",this,SyncScope.GLOBAL);
				data.putString("country", "global");
			}
		}else{
			wrk = new SiteSyncWorker("searchurl",this,SyncScope.GLOBAL);
			data.putString("country", "global");
		}
		
	    wrk.setListener(handler);
	    data.putInt("count", 500);
	    msg.setData(data);
	    wrk.sendMessage(msg);
	}

	/**
	 * Created when the service is constructed on the main thread, so it is bound to the main
	 * looper.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
		}
	};
}
