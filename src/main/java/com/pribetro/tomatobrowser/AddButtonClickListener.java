/*
 * Opens the add-to-home screen when an empty home grid cell's add button is tapped, starting it
 * for a result on the adapter's activity.
 */
package com.pribetro.tomatobrowser;

import android.content.Intent;
import android.view.View;

class AddButtonClickListener implements android.view.View.OnClickListener {
	AddButtonClickListener(HomeGridAdapter homegridadapter) {
		super();
		adapter = homegridadapter;
	}

	final HomeGridAdapter adapter;

	public void onClick(View v) {
		Intent intent = new Intent(adapter.activity, AddToHomeActivity.class);
		// 0x115 is the request code, so the result returns to the activity's onActivityResult
		// under this code.
		adapter.activity.startActivityForResult(intent, 0x115);
	}
}
