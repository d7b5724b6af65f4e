/*
 * Abstraction of a view that shows an image, from a bitmap or a drawable, with a GIF flag, a
 * progress bar and visibility control.
 */
package com.pribetro.tomatobrowser.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface ImageItemView
{
	public void setImageBitmap(Bitmap bm);
	public ImageView getImageView();
	public void setImageDrawable(Drawable drawable);

	public void setGifFlag(boolean isGif);
	public ProgressBar getProgressBar();
	public void setVisibility(int visibility);
}
