package com.pribetro.tomatobrowser;

import com.pribetro.tomatobrowser.callback.StringCallback;
import com.pribetro.tomatobrowser.util.DialogUtils;

/**
 * Closes the keyboard and searches the notes for the entered text.
 */
class SearchStringCallback implements StringCallback {
	final SearchShowList activity;

	SearchStringCallback(SearchShowList activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(String text) {
		DialogUtils.hideKeyboard(activity, activity.inputUrlText);
		activity.search(text);
	}
}
