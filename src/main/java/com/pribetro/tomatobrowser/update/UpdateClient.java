package com.pribetro.tomatobrowser.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's apk into a folder on its own thread. The callback hears the progress
 * in percent, then the result (the apk's path, or the error) and last that it is done.
 */
public class UpdateClient {

	private final String apkUrl;
	private final String saveDir;
	private final UpdateCallback callback;

	public UpdateClient(String apkUrl, String saveDir, UpdateCallback callback) {
		this.apkUrl = apkUrl;
		this.saveDir = saveDir;
		this.callback = callback;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				download();
				callback.onDone();
			}
		}, "update").start();
	}

	private void download() {
		File apk = new File(saveDir, Md5Util.md5(apkUrl) + ".apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				callback.onResult(false, "HTTP " + connection.getResponseCode());
				return;
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (callback.isCancelled()) {
						callback.onResult(false, "cancelled");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						callback.onProgress((int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			callback.onResult(true, apk.getAbsolutePath());
		} catch (Exception e) {
			LogUtil.printException(e);
			callback.onResult(false, e.getMessage());
		}
	}
}
