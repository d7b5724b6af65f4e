/*
 * Reloads the owning DownloadFragment's list whenever the observed downloads content changes, with
 * callbacks posted through a Handler on the constructing thread's looper.
 */
package com.pribetro.tomatobrowser.fragment;

import android.database.ContentObserver;
import android.os.Handler;

class DownloadObserver extends ContentObserver {
	final DownloadFragment fragment;
	public DownloadObserver(DownloadFragment fragment) {
		super(new Handler());
		this.fragment = fragment;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		fragment.loadItems();
	}
}
