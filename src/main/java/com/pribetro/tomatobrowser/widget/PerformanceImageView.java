/*
 * An ImageView that skips the layout request a new drawable triggers when its last measure fixed
 * both width and height exactly, since the image cannot change the size then. Every other layout
 * request passes through.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PerformanceImageView extends ImageView {
    private boolean exactMeasure = false;
    private boolean settingDrawable = false;

    public PerformanceImageView(Context context) {
        super(context);
    }

    public PerformanceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PerformanceImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        // The flag is true only during the super call, so requestLayout can tell
        // drawable-triggered requests from the rest.
        settingDrawable = true;
        super.setImageDrawable(drawable);
        settingDrawable = false;
    }

    @Override
    public void requestLayout() {
        if (!settingDrawable || !exactMeasure) {
            // A layout pass is skipped only when a drawable is set on a view whose size is measured exactly.
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recorded on each measure pass; before the first one it is false, so nothing is skipped.
        exactMeasure = isExactMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Requires EXACTLY on both axes, as a fixed size gives; wrap_content usually arrives as
     * AT_MOST and yields false.
     */
    private boolean isExactMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        return widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY;
    }
}
