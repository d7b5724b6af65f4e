/*
 * A WebView that never takes touch input itself and reports that it cannot scroll horizontally.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NoZoomWebView extends WebView {
    public NoZoomWebView(Context context) {
        super(context);
    }

    public NoZoomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoZoomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoZoomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Returning false without calling super leaves every touch unconsumed, so the view does no
     * touch scrolling or zooming and the event goes back up to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * False for every direction, so parents that check this treat the view as being at both
     * horizontal edges.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }
}
