/*
 * Background task that downloads an image into a file cache, decodes it at a size chosen by its
 * kind, and shows it in an ImageView that it holds only weakly. runInBackground runs loadBitmap,
 * and download progress reaches updateProgress through progressListener. onPostResult and
 * onCancelled both end in showBitmap. The task touches the view only while the view's drawable is
 * a WeakCallbackDrawable pointing back at this task, so a view that has been reused for another
 * url is left alone. loadBitmap blocks on ImageLoader.loadLock while ImageLoader.loading is set,
 * once before the download and once before decoding.
 */
package com.pribetro.tomatobrowser.net;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pribetro.tomatobrowser.GlobalContext;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.util.BitmapUtils;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.DownloadError;
import com.pribetro.tomatobrowser.util.ImageCacheDir;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.util.TaskListener;
import com.pribetro.tomatobrowser.util.TaskRegistry;
import com.pribetro.tomatobrowser.widget.ImageItemView;

import java.lang.ref.WeakReference;

public class BitmapLoadTask extends BaseTask<String, Integer, Bitmap>
		implements
			ImageSource {

	private GlobalContext globalContext;
	private DownloadError loadError;
	private ImageKind imageType;
	/**
	 * Held weakly so a pending task does not keep the view alive; updateProgress and showBitmap do
	 * nothing once it has been collected.
	 */
	private WeakReference imageViewRef;
	private String url = "";
	/**
	 * Stays null when one of the ImageView constructors is used; then the gif flag is never set
	 * and progressBarRef stays null, so no progress is shown.
	 */
	private ImageItemView imageWrapper;
	private WeakReference progressBarRef;
	/**
	 * Same cache that ImageLoader.getCachedBitmap reads; each bitmap that is shown is stored here
	 * under its url.
	 */
	private LruCache memoryCache;
	private boolean compactMode = false;
	private int animDuration;
	private int maxSize;

	/**
	 * Passes download progress on as (progress, total), which updateProgress reads as values[0]
	 * and values[1]. Completion needs nothing here because the result comes through onPostResult
	 * or onCancelled.
	 */
	TaskListener progressListener = new TaskListener() {

		@Override
		public void onProgress(int progress, int total) {
			updateProgress(progress, total);
		}

		@Override
		public void onComplete() {

		}
	};

	@Override
	protected Bitmap runInBackground(String... arg) {
		return loadBitmap(arg);
	}

	@Override
	protected void onPostResult(Bitmap result) {
		// this will call onLoadSucceeded(Bitmap)
		onLoadSucceeded(result);
	}

	@Override
	protected void onCancelled(Bitmap result) {
		onLoadCancelled(result);
	}

	@Override
	protected void onProgressPosted(Integer... values) {
		updateProgress(values);
	}

	@Override
	public String getImageUrl() {
		return url;
	}

	/**
	 * compact picks a square 120 dp target for large and middle pictures instead of the
	 * screen-wide size.
	 */
	public BitmapLoadTask(ImageView imageView, String url,
			ImageKind imageType, boolean compact) {
		this.globalContext = GlobalContext.getInstance();
		imageViewRef = new WeakReference(imageView);
		this.url = url;
		this.imageType = imageType;
		animDuration = GlobalContext.getInstance().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		this.memoryCache = globalContext.getImageCache();
		this.compactMode = compact;
	}

	public BitmapLoadTask(ImageView imageView, String url,
			ImageKind imageType) {
		this(imageView, url, imageType, false);
	}

	/**
	 * The chained constructor sets compactMode to false, so it is assigned again below. The bar is
	 * made visible at 0 so a reused item does not show a previous load's progress.
	 */
	public BitmapLoadTask(ImageItemView imageView, String url,
			ImageKind imageType, boolean compact, int maxSize) {
		this(imageView.getImageView(), url, imageType);
		imageWrapper = imageView;
		progressBarRef = new WeakReference(imageView.getProgressBar());
		// Init progress to 0
		imageView.setGifFlag(false);
		if (imageView.getProgressBar() != null) {
			imageView.getProgressBar().setVisibility(View.VISIBLE);
			imageView.getProgressBar().setProgress(0);
		}
		this.compactMode = compact;
		this.maxSize = maxSize;
	}

	/**
	 * Returns null on cancellation, or sets loadError to downloadFailed or readFailed and returns
	 * null; showBitmap later paints a colour for that error.
	 */
	protected Bitmap loadBitmap(String... params) {
		// Wait if loading is already running.
		synchronized (ImageLoader.loadLock) {
			// The loop re-checks after each wake-up, because another waiter may have been notified
			// first; cancellation ends the wait without loading.
			while (ImageLoader.loading && !isCancelled()) {
				try {
					ImageLoader.loadLock.wait();
				} catch (InterruptedException e) {
					// Thread has been interrupted. Reinterrupt the thread.
					Thread.currentThread().interrupt();
				}
			}
		}
		if (isCancelled()) {
			return null;
		} else {
			Bitmap bmp;

			// The cache path depends on both url and kind. loadFile writes the file there, and the
			// decode step reads it back from the same path.
			String cachePath = ImageCacheDir.getCachePath(url, imageType);
			// Load image via the loader.
			if (!TaskRegistry.loadFile(url, progressListener, cachePath,
					imageType)) {
				loadError = DownloadError.downloadFailed;
				return null;
			}

			int width = 0;
			int height = 0;

			// Example: a non-compact large picture on a screen 1080 px wide with density 3 gets
			// width 1080 - 16*3 = 1032 and the high-thumbnail height. Kinds not listed leave both
			// values at 0.
			switch (imageType) {
				case picture_large :
				case picture_bmiddle :
					if (!compactMode) {
						DisplayMetrics outMetrics = globalContext
								.getDisplayMetrics();
						float density = globalContext.getResources()
								.getDisplayMetrics().density;
						width = (int) (outMetrics.widthPixels - 16 * density);
						height = globalContext
								.getResources()
								.getDimensionPixelSize(
										R.dimen.timeline_pic_high_thumbnail_height);
					} else {
						width = BrowserUtils.dpToPx(120);
						height = width;
					}
					break;
				case avatar_small :
				case picture_thumbnail :
					width = globalContext.getResources().getDimensionPixelSize(
							R.dimen.timeline_pic_thumbnail_width);
					height = globalContext.getResources()
							.getDimensionPixelSize(
									R.dimen.timeline_pic_thumbnail_height);
					break;
				default :
			}

			// Waits a second time because loading may have been set during the download; a task
			// cancelled meanwhile skips decoding.
			synchronized (ImageLoader.loadLock) {
				while (ImageLoader.loading && !isCancelled()) {
					try {
						ImageLoader.loadLock.wait();
					} catch (InterruptedException e) {
						// Thread has been interrupted. Reinterrupt the thread.
						Thread.currentThread().interrupt();
					}
				}
			}
			if (isCancelled()) {
				return null;
			}

			// Both avatar kinds are decoded with a 2 dp corner radius; all other kinds use radius
			// 0.
			switch (imageType) {
				case avatar_small :
					bmp = BitmapUtils.loadRoundedBitmap(cachePath, width,
							height, BrowserUtils.dpToPx(2));
					break;
				case avatar_large :
					bmp = BitmapUtils.loadRoundedBitmap(cachePath, width,
							height, BrowserUtils.dpToPx(2));
					break;
				default :
					bmp = BitmapUtils
							.loadRoundedBitmap(cachePath, width, height, 0);
			}

			if ((bmp == null)) {
				loadError = DownloadError.readFailed;
				return null;
			}
			return bmp;
		}
	}

	/**
	 * values[0] is progress and values[1] is the total, so at least two values are required. While
	 * the view still points at this task, the bar is updated. If the view shows something that is
	 * not a loading drawable, the bar is hidden and dropped so later updates skip it. If the view
	 * shows another task's loading drawable, nothing is done, leaving that task's bar intact.
	 */
	protected void updateProgress(Integer... values) {
		super.onProgressPosted(values);
		if (ImageLoader.paused) {
			// Progress is not shown while loading is paused.
		} else {
			final View image = (View) imageViewRef.get();
			if (image == null) {
				// Do nothing
			} else if (isCurrentTask((ImageView) image)
					&& progressBarRef != null) {
				ProgressBar bar = (ProgressBar) progressBarRef.get();
				if (bar != null) {
					Integer progress = values[0];
					bar.setMax(values[1]);
					bar.setProgress(progress);
				}
			} else if (isNotLoadingView((ImageView) image)) {
				hideProgress();
				progressBarRef = null;
			}
		}
	}

	/**
	 * The result, normally null, goes to showBitmap with taskCanceled set, so a view still owned
	 * by this task shows the cancel colour.
	 */
	protected void onLoadCancelled(Bitmap result) {
		super.onCancelled(result);
		// set loadError for imageView
		loadError = DownloadError.taskCanceled;
		showBitmap(result);
	}

	protected void onLoadSucceeded(Bitmap result) {
		super.onPostResult(result);
		showBitmap(result);
	};

	/**
	 * Uses the same three cases as updateProgress: this task owns the view, the view shows a
	 * non-loading drawable, or another task owns it.
	 */
	private void showBitmap(Bitmap result) {
		final View image = (View) imageViewRef.get();
		if (image == null) {
			// Do nothing
		} else {
			if (isCurrentTask((ImageView) image)) {
				// Hide the progress bar
				if (progressBarRef != null) {
					ProgressBar bar = (ProgressBar) progressBarRef.get();
					if (bar != null) {
						bar.setVisibility(View.INVISIBLE);
					}
				}
				if (result != null) {
					if (imageWrapper != null) {
						imageWrapper.setGifFlag(BitmapUtils.isGif(getImageUrl()));
					}
					applyBitmap((ImageView) image, result);
					memoryCache.put(url, result);
				} else {
					// With no loadError, the view keeps its current drawable.
					if (loadError != null) {
						switch (loadError) {
							case downloadFailed :
								((ImageView) image)
										.setImageDrawable(new ColorDrawable(
												ErrorColors.DOWNLOAD_FAILED));
								break;
							case readFailed :
								((ImageView) image)
										.setImageDrawable(new ColorDrawable(
												ErrorColors.READ_FAILED));
								break;
							case taskCanceled :
								((ImageView) image)
										.setImageDrawable(new ColorDrawable(
												ErrorColors.TASK_CANCELED));
								break;
						}
					}
				}
			} else if (isNotLoadingView((ImageView) image)) {
				// hide progress
				hideProgress();
			}
		}
	}

	private void hideProgress() {
		if (progressBarRef != null) {
			ProgressBar bar = (ProgressBar) progressBarRef.get();
			if (bar != null) {
				bar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * True for any drawable other than a loading drawable, such as a cached bitmap or a
	 * placeholder.
	 */
	private boolean isNotLoadingView(ImageView imageView) {
		return !(imageView.getDrawable() instanceof WeakCallbackDrawable);
	}

	private boolean isCurrentTask(ImageView imageView) {
		if (imageView == null)
			return false;
		return this == BitmapLoadTask.getTaskOf(imageView);
	}

	private static ImageSource getTaskOf(ImageView imageView) {
		if (imageView == null)
			return null;
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof WeakCallbackDrawable) {
			WeakCallbackDrawable loadedDrawable = (WeakCallbackDrawable) drawable;
			return loadedDrawable.getLoadTask();
		} else {
			return null;
		}
	}

	/**
	 * The url tag lets ImageLoader.shouldReplace skip reloading a view that already shows this
	 * url's bitmap.
	 */
	private void applyBitmap(ImageView imageView, Bitmap bmp) {
		imageView.setImageBitmap(bmp);
		hideProgress();
		AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f); 
		showAnimation.setDuration(500); 
		imageView.startAnimation(showAnimation);
		imageView.setTag(getImageUrl());
	}

}
