package com.pribetro.tomatobrowser.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribetro.tomatobrowser.GlobalContext;
import com.pribetro.tomatobrowser.util.BitmapUtils;
import com.pribetro.tomatobrowser.util.ImageCacheDir;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.widget.ImageItemView;

import java.io.File;

/**
 * This class provides functionality to download and display bitmap images.
 */
public class ImageLoader {

	/**
	 * Created lazily under instanceLock and shared by every caller.
	 */
	private static ImageLoader instance;

	// Contains the system wide singleton lock.
	private static final Object instanceLock = new Object();

	// Handler associated with the main thread.
	private Handler handler;

	// Contains the pause lock and the paused flag.
	static final Object pauseLock = new Object();
	/**
	 * Read by BitmapLoadTask.updateProgress, which leaves progress bars untouched while this is
	 * set.
	 */
	static volatile boolean paused = false;

	// Indicates that there is a running bitmap load and processing operation.
	// Load tasks wait on loadLock while it is set.
	static volatile boolean loading = false;
	/**
	 * Whoever clears loading must notify on this lock. Otherwise tasks waiting in loadBitmap stay
	 * blocked.
	 */
	static final Object loadLock = new Object();

	// Contains the placeholder bitmap resource id
	private int placeholderRes;

	// Private constructor
	private ImageLoader(Handler h) {
		handler = h;
	}

	/**
	 * Gets the singleton instance of ImageLoader.
	 * <p>
	 * This function is guaranteed to return a non-null, initialized object.
	 * </p>
	 * 
	 * @return the singleton instance
	 */
	public static ImageLoader getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				// Bound to the main looper, so the delayed task starts below are posted on the UI
				// thread.
				instance = new ImageLoader(new Handler(Looper.getMainLooper()));
			}
		}
		return instance;
	}

	/**
	 * Gets the cached bitmap for given url
	 * 
	 * @param url
	 *            URL of the image
	 * @return bitmap if cached, <br>
	 *         null if not cached
	 */
	protected Bitmap getCachedBitmap(String url) {
		// A null or empty URL returns null without consulting the cache.
		return TextUtils.isEmpty(url)
				? null
				: (Bitmap) GlobalContext.getInstance().getImageCache()
						.get(url);
	}

	/**
	 * Try to display bitmap on the given imageView.
	 * 
	 * @param imageView
	 *            View to display bitmap
	 * @param url
	 *            URL of the image to fetch from
	 * @param type
	 *            Expected type of the image
	 */
	public void displayImage(final ImageItemView imageView,
			String url, ImageKind type, int maxWidth) {
		// detail_picture and fav check the file cache first; other kinds check the memory cache.
		if (type == ImageKind.detail_picture) {
			displayDetail(imageView, url, type, false, maxWidth);
		} else if (type == ImageKind.fav) {
			displayDownloaded(imageView, url, type, false, maxWidth);
		} else {
			displayCached(imageView, url, type, false, true, maxWidth);
		}
	}

	/**
	 * Returns false only when the tag equals url and the view already draws a bitmap. Otherwise
	 * the tag is cleared. url must not be null.
	 */
	private boolean shouldReplace(ImageView imageView, String url) {
		boolean shouldReplace = true;
		// url is the same and bitmap is drawn, no need to replace
		if (url.equals(imageView.getTag()) && imageView.getDrawable() != null
				&& imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()) != null
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
			shouldReplace = false;
		} else {
			imageView.setTag(null);
		}
		return shouldReplace;
	}

	private void displayDownloaded(final ImageItemView itemView, String url,
			ImageKind type, boolean isUseResIds, int maxWidth) {
		if (!TextUtils.isEmpty(url)) {
			String extraPart = url.substring(url.indexOf("//") + 2);
			extraPart = extraPart.substring(extraPart.indexOf("/"));
			String newUrl = ImageCacheDir.getRootDir() + File.separator
					+ "picture_bmiddle" + extraPart;

			/**
			 * add for fav file
			 */
			if (!newUrl.endsWith(".ico")) {
				newUrl += ".ico";
			}

			if (!TextUtils.isEmpty(newUrl)) {
				File file = new File(newUrl);
				if (file.exists()) {
					Bitmap outBitmap = BitmapFactory.decodeFile(newUrl);
					if (outBitmap != null) {
						int width = outBitmap.getWidth();
						int height = outBitmap.getHeight();
						// Images narrower than half of maxWidth are shown at double size and
						// centred. For example, 16x16 with maxWidth 400 is laid out at 32x32.
						if (width * 2 < maxWidth) {
							LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width * 2, height * 2);
							layoutParam.gravity = Gravity.CENTER;
							itemView.getImageView().setLayoutParams(
									layoutParam);
						}
						itemView.setImageBitmap(outBitmap);
						return;
					}
				}
			}
			// False means a task for this same URL is already attached, so nothing new is started.
			if (cancelPrevious(url, itemView.getImageView())) {
				final BitmapLoadTask loadTask = new BitmapLoadTask(
						itemView, url, ImageKind.picture_bmiddle, isUseResIds,
						maxWidth);
				WeakCallbackDrawable callbackDrawable = new WeakCallbackDrawable(
						loadTask);
				// Set the drawable here. Once the view has the drawable, it can be
				// cancelled via the cancelPrevious.
				itemView.setImageDrawable(callbackDrawable);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Starts only if the view still holds this task's drawable. A view rebound
						// to another URL within 400 ms never starts the stale load.
						if (getTask(itemView.getImageView()) == loadTask) {
							loadTask.executeOnExecutor(BaseTask.executor);
						}
					}
				}, 400);// 延时一段时间，是的快速滑动时不用去读取图片
				return;
			}
		}

	}

	private void displayDetail(final ImageItemView itemView, String url,
			ImageKind type, boolean isUseResIds, int maxWidth) {
		if (!TextUtils.isEmpty(url)) {
			// Same mapping as displayDownloaded, but a .jpg suffix is appended unless the path
			// already ends in .jpg, .gif or .png.
			String newUrl = url.substring(url.indexOf("//") + 2);
			newUrl = newUrl.substring(newUrl.indexOf("/"));
			newUrl = ImageCacheDir.getRootDir() + File.separator
					+ "picture_bmiddle" + newUrl;
			if (!newUrl.endsWith(".jpg") && !newUrl.endsWith(".gif")
					&& !newUrl.endsWith(".png")) {
				newUrl += ".jpg";
			}

			if (!TextUtils.isEmpty(newUrl)) {
				File file = new File(newUrl);
				Logger.debug("TimeLineBitmap", "cachePath: " + newUrl);
				if (file.exists()) {
					Bitmap outBitmap = BitmapFactory.decodeFile(newUrl);
					if (outBitmap != null) {
						int width = outBitmap.getWidth();
						int height = outBitmap.getHeight();
						if (width * 2 < maxWidth) {
							LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width * 2, height * 2);
							layoutParam.gravity = Gravity.CENTER;
							itemView.getImageView().setLayoutParams(
									layoutParam);
						}
						itemView.setImageBitmap(outBitmap);
						return;
					}
				}
			}
			if (cancelPrevious(url, itemView.getImageView())) {
				final BitmapLoadTask loadTask = new BitmapLoadTask(
						itemView, url, ImageKind.picture_bmiddle, isUseResIds,
						maxWidth);
				WeakCallbackDrawable callbackDrawable = new WeakCallbackDrawable(
						loadTask);
				// Set the drawable here. Once the view has the drawable, it can be
				// cancelled via the cancelPrevious.
				itemView.setImageDrawable(callbackDrawable);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Starts only if the view still holds this task's drawable. A view rebound
						// to another URL within 400 ms never starts the stale load.
						if (getTask(itemView.getImageView()) == loadTask) {
							loadTask.executeOnExecutor(BaseTask.executor);
						}
					}
				}, 400);// 延时一段时间，是的快速滑动时不用去读取图片
				return;
			}
		}

	}

	private void displayCached(final ImageItemView itemView, String url,
			ImageKind type, boolean isUseResIds, boolean compact, int maxWidth) {
		// Stops a fade left over from an earlier bind of this reused view.
		itemView.getImageView().clearAnimation();
		// When the view already shows this URL, nothing is reloaded.
		if (shouldReplace(itemView.getImageView(), url)) {
			Bitmap bitmap = getCachedBitmap(url);
			if (bitmap != null) {
				itemView.setImageBitmap(bitmap);
				itemView.getImageView().setTag(url);
				if ((itemView.getProgressBar() != null)) {
					itemView.getProgressBar().setVisibility(View.INVISIBLE);
				}
				// View alpha exists from API 11. A view that was bound while a fade was running
				// could otherwise stay partly transparent.
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB
						&& itemView.getImageView().getAlpha() != 1.0f) {
					itemView.getImageView().setAlpha(1.0f);
				}
				itemView.setGifFlag(BitmapUtils.isGif(url));
				cancelPrevious(url, itemView.getImageView());
			} else if (isUseResIds) {
				// Shows the placeholder without downloading anything.
				itemView.getImageView().setImageResource(placeholderRes);
				if ((itemView.getProgressBar() != null)) {
					itemView.getProgressBar().setVisibility(View.INVISIBLE);
				}
				itemView.setGifFlag(BitmapUtils.isGif(url));
			} else if (cancelPrevious(url, itemView.getImageView())) {
				final BitmapLoadTask loadTask = new BitmapLoadTask(
						itemView, url, type, compact, maxWidth);
				WeakCallbackDrawable callbackDrawable = new WeakCallbackDrawable(
						loadTask);
				// Set the drawable here. Once the view has the drawable, it can
				// be
				// cancelled via the cancelPrevious.
				itemView.setImageDrawable(callbackDrawable);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Same rebind check as above: a view reused within 400 ms never starts
						// this task.
						if (getTask(itemView.getImageView()) == loadTask) {
							loadTask.executeOnExecutor(BaseTask.executor);
						}
					}
				}, 400);// 延时一段时间，是的快速滑动时不用去读取图片
				return;
			}

		}
	}

	// Cancels previous bitmap load task attached to an imageView
	private static boolean cancelPrevious(String bitmapUrl,
			ImageView imageView) {
		// Returns true when a new task should start: no task is attached, or the attached task has
		// another or a null URL, in which case it is cancelled with interrupt. Only BaseTask
		// instances can be cancelled.
		ImageSource task = getTask(imageView);
		if (task != null) {
			String taskUrl = task.getImageUrl();
			if (taskUrl == null || !taskUrl.equals(bitmapUrl)) {
				if (task instanceof BaseTask) {
					((BaseTask) task).cancel(true);
				}
			} else {
				// The current task has the same url. Do nothing.
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the attached bitmap load task associated with the imageView.
	 * 
	 * @param imageView
	 *            Image view which has an attached task
	 * @return Associated BitmapLoadTask of the imageView
	 */
	static ImageSource getTask(ImageView imageView) {
		// Returns null for a null view or for any drawable that is not a pending-load drawable.
		if (null != imageView) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof WeakCallbackDrawable) {
				WeakCallbackDrawable loadedDrawable = (WeakCallbackDrawable) drawable;
				return loadedDrawable.getLoadTask();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

}
