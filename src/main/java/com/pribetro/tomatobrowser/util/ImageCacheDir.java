package com.pribetro.tomatobrowser.util;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded pictures are kept on the external storage.
 */
public class ImageCacheDir {

	/**
	 * True when the external storage is mounted and writable.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootDir() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "TomatoBrowser" + File.separator + "cache";
	}

	/**
	 * The root, the kind and the URL's path after its host, with ".jpg" added unless it ends in
	 * .jpg, .gif or .png, as ImageLoader and BitmapUtils look for it. Parent folders are made.
	 */
	public static String getCachePath(String url, ImageKind kind) {
		String path = url.substring(url.indexOf("//") + 2);
		path = path.substring(path.indexOf("/"));
		path = getRootDir() + File.separator + kind.name() + path;
		if (!path.endsWith(".jpg") && !path.endsWith(".gif") && !path.endsWith(".png")) {
			path += ".jpg";
		}
		new File(path).getParentFile().mkdirs();
		return path;
	}
}
