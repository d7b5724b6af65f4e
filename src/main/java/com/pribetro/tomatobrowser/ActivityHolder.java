package com.pribetro.tomatobrowser;

import android.webkit.JavascriptInterface;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

/**
 * Holds the MainActivity it was built with. The field is final and set once. The page scripts
 * call it as window.get_source.
 */
public class ActivityHolder {

    final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The page's scroll width, which the right pull gesture compares with.
     */
    @JavascriptInterface
    public void getContentWidth(int width) {
        PreferenceHelper.putInt(activity, "web_width", width);
    }

    /**
     * The page's HTML, sent when the page is saved.
     */
    @JavascriptInterface
    public void getSource(String html) {
        activity.pendingSaveContent = html;
    }
}
