/*
 * Streams one HTTP response body into a local file through a single shared instance. It calls the
 * listener as bytes arrive and once more on success. Every failure ends in false, whether a
 * non-200 answer, an exception or a short body, and the connection is disconnected in each of
 * these cases.
 */
package com.pribetro.tomatobrowser.net;

import com.pribetro.tomatobrowser.util.TaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file, reporting the bytes read so far.
 */
public class ImageFetcher {

    private static final ImageFetcher instance = new ImageFetcher();

    public static ImageFetcher getInstance() {
        return instance;
    }

    /**
     * True when the server answered 200 and the whole body reached the file.
     */
    public boolean download(String url, String path, TaskListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength returns -1 when the server gives no length, and the size check
            // below is then skipped.
            int total = connection.getContentLength();
            File file = new File(path);
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            int done = 0;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null) {
                        // With a 20000-byte body and full reads, the listener sees 8192, 16384 and
                        // then 20000, each with total 20000.
                        listener.onProgress(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A body that ended early, say 16384 of 20000 bytes, returns false without calling
            // onComplete.
            if (total >= 0 && done != total) {
                return false;
            }
            if (listener != null) {
                listener.onComplete();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
