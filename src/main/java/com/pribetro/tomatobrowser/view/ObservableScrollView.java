/*
 * A ScrollView that reports each change of scroll position to one registered
 * ScrollChangedCallback. While its flag is set and the device runs below API level 11, it draws no
 * top or bottom fading edge. The callback is kept until replaced, and passing null stops the
 * reports.
 */
package com.pribetro.tomatobrowser.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    /**
     * Checked by both fading-edge getters, and true from construction.
     */
    private boolean suppressFadingEdge = true;

    private ScrollChangedCallback callback;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Called after the superclass has applied the scroll, with only the new x and y; the old
        // values are not passed on.
        if (callback != null) {
            callback.onScroll(l, t);
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return suppressFadingEdge && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0.0f : super.getTopFadingEdgeStrength();
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return suppressFadingEdge && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0.0f : super.getBottomFadingEdgeStrength();
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback callback) {
        this.callback = callback;
    }

}
