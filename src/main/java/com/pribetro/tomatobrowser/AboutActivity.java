/*
 * Shows the about screen: it sets the title to the set_about string, puts the app's version name
 * into the current_version format string, and closes the screen when the back button is tapped.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends Activity{
ImageButton backButton;
private TextView titleView,versionView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		backButton=(ImageButton) findViewById(R.id.backbtn);
		titleView=(TextView) findViewById(R.id.title_name);
		versionView=(TextView) findViewById(R.id.version_tv);
		
		titleView.setText(R.string.set_about);
		backButton.setOnClickListener(backClickListener);
		
		try {
			// Looks up this app's own package; if it throws NameNotFoundException, only a stack
			// trace is printed and the version text keeps whatever the layout gave it.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String vname = info.versionName; 
			versionView.setText(getString(R.string.current_version, vname));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener backClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==backButton){
				AboutActivity.this.finish();
			}
		}
	};
}
