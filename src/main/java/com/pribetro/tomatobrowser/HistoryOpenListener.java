/*
 * Handles a URL entered in the history screen's input dialog. It hides the keyboard and dismisses
 * the dialog, then opens the URL in MainActivity as the intent data and finishes the history
 * screen.
 */
package com.pribetro.tomatobrowser;

import android.content.Intent;
import android.net.Uri;

import com.pribetro.tomatobrowser.callback.StringCallback;
import com.pribetro.tomatobrowser.util.DialogUtils;

class HistoryOpenListener implements StringCallback{
	final HistoryListActivity activity;
	
	HistoryOpenListener(HistoryListActivity historyListActivity)
	{
		super();
		activity = historyListActivity;
	}
	
	@Override
	public void onResult(String url) {
		DialogUtils.hideKeyboard(activity, activity.urlInput);
		activity.inputDialog.dismiss();
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
		activity.finish();
	}
}
