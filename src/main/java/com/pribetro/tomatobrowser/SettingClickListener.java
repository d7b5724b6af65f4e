/*
 * Handles clicks on the settings screen by comparing the clicked view with the activity's button
 * fields. A view that matches none of them is ignored.
 */
package com.pribetro.tomatobrowser;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class SettingClickListener implements View.OnClickListener {

	final SettingActvity activity;
	
	SettingClickListener(SettingActvity activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		// The identity checks rely on the fields having been set in onCreate before any click
		// arrives.
		if (v == activity.backButton) {
			activity.finish();
		} else if (v == activity.aboutButton) {
			Intent intent = new Intent(activity, AboutActivity.class);
			activity.startActivity(intent);
		} else if (v == activity.guideButton) {
			Intent intent = new Intent(activity, GuiderActivity.class);
			intent.putExtra("source", "setting");
			activity.startActivity(intent);
		} else if (v == activity.helpButton) {
			// Help opens in this app's MainActivity, with the help page URI passed as intent data.
			Intent intent = new Intent(activity, MainActivity.class);
			intent.setData(Uri.parse("http://www.browser.example/help.html"));
			activity.startActivity(intent);
		}
		
	}
}
