package com.pribetro.tomatobrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the notes list from its first page when a note was added or changed.
 */
class NoteReceiver extends BroadcastReceiver {
	final NoteListActivity activity;

	NoteReceiver(NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NoteListActivity.currentPage = 1;
		NoteListActivity.pageSize = 20;
		activity.refreshList();
	}
}
