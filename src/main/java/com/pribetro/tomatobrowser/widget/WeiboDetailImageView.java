/*
 * Stacks a progress bar over a picture in a FrameLayout and passes the ImageItemView calls to the
 * inner image view, so loaders can set the picture and reach the bar.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A picture of a note with the progress of its download over it.
 */
public class WeiboDetailImageView extends FrameLayout implements ImageItemView {

    private final PerformanceImageView imageView;
    private final ProgressBar progressBar;

    public WeiboDetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new PerformanceImageView(context);
        // CENTER_CROP fills the frame, cutting off whatever of the picture overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar starts hidden and spans the bottom edge; getProgressBar hands it out.
        progressBar.setVisibility(INVISIBLE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    @Override
    public ImageView getImageView() {
        // The inner view, not this frame, holds the picture.
        return imageView;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void setGifFlag(boolean isGif) {
        // A GIF shows as its first frame, like any other picture.
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
