/*
 * Shows a splash layout for one second, then opens the guide or the main screen depending on a
 * stored boolean. It then finishes itself so it leaves the back stack.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

/**
 * 启动界面
 */
public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This call must come before setContentView, because Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);

        new Handler().postDelayed(new Runnable() {
            public void run() {
            	boolean isNotFirstload = PreferenceHelper.getBoolean(getApplicationContext(), "firstLoad");
            	// A false value stored under "firstLoad" leads to GuiderActivity, and true leads
            	// to MainActivity.
            	if (!isNotFirstload) {
            		Intent guideIntent = new Intent(SplashActivity.this, GuiderActivity.class);
            		SplashActivity.this.startActivity(guideIntent);
            	} else {
            		Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            		SplashActivity.this.startActivity(mainIntent);
            	}
                SplashActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be closed before the delayed task runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
