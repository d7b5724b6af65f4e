/*
 * An IntentService on a worker thread named "CacheService" that takes no action on any intent it
 * receives.
 */
package com.pribetro.tomatobrowser;

import android.app.IntentService;
import android.content.Intent;

public class CacheService extends IntentService {
	public CacheService() {
		super("CacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
