/*
 * Runs downloads in the background. Each start command, and each change under the content URI,
 * makes startPending scan for running rows. The active set, shared by the main thread and the
 * download threads under its own lock, keeps at most one thread per row id. Each thread reads its
 * row, streams the body into the file, and writes bytes_so_far back after every chunk. It rechecks
 * the status after each chunk, so a pause or a deletion stops it. The final status is written only
 * while the row is still running.
 */
package com.pribetro.tomatobrowser.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches every running download row over HTTP into its file, one thread per download, writing
 * the progress back to the row. A download that is paused or deleted stops; a resumed one goes on
 * from the bytes it has.
 */
public class DownloadService extends Service {

    /**
     * Ids that have a live fetch thread. Guarded by synchronizing on the set, because the observer
     * callbacks and the download threads both change it.
     */
    private final Set<Long> active = new HashSet<Long>();

    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the thread running onCreate, so change callbacks run there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                startPending();
            }
        };
        // true also reports changes to URIs below CONTENT_URI, such as single rows.
        getContentResolver().registerContentObserver(DownloadsContract.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPending();
        // START_STICKY asks the system to recreate the service after it is killed. On restart,
        // startPending scans the table again whatever the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startPending() {
        Cursor c = getContentResolver().query(DownloadsContract.CONTENT_URI, new String[]{"_id"}, "status = ?",
                new String[]{String.valueOf(DownloadsContract.STATUS_RUNNING)}, null);
        while (c.moveToNext()) {
            final long id = c.getLong(0);
            synchronized (active) {
                // add returns false when the id already has a thread. Each progress update fires
                // the observer again, and this check keeps those notices from starting a second
                // fetch.
                if (!active.add(id)) {
                    continue;
                }
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        fetch(id);
                    } finally {
                        synchronized (active) {
                            active.remove(id);
                        }
                    }
                    // resumed while this run was stopping, so its change found the id still active
                    if (readStatus(id) == DownloadsContract.STATUS_RUNNING) {
                        startPending();
                    }
                }
            }, "download-" + id).start();
        }
        c.close();
    }

    /**
     * The row's status, or -1 once it is deleted.
     */
    private int readStatus(long id) {
        Cursor c = getContentResolver().query(DownloadsContract.CONTENT_URI, new String[]{"status"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        int status = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return status;
    }

    private void fetch(long id) {
        Cursor c = getContentResolver().query(DownloadsContract.CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // The row was deleted before the thread ran, so there is nothing to fetch.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String url = c.getString(c.getColumnIndexOrThrow("uri"));
        String path = c.getString(c.getColumnIndexOrThrow("_data"));
        String userAgent = c.getString(c.getColumnIndexOrThrow("user_agent"));
        c.close();
        File file = new File(path);
        // The bytes already on disk decide whether to resume. A 4000-byte file sends Range:
        // bytes=4000-.
        long done = file.exists() ? file.length() : 0;
        ContentValues values = new ContentValues();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new java.io.IOException("HTTP " + code);
            }
            // Only 206 Partial Content means the server honoured the range. A 200 starts from zero
            // and overwrites the file.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = connection.getContentLength();
            // The total is the bytes on disk plus the length still being sent: 4000 kept and a
            // Content-Length of 6000 give 10000. An unknown length is stored as -1.
            values.put("total_size", length < 0 ? -1 : done + length);
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is written after every chunk of up to 16384 bytes. values is then
                    // cleared, so total_size goes out only with the first update.
                    values.put("bytes_so_far", done);
                    getContentResolver().update(DownloadsContract.CONTENT_URI, values, "_id = ?",
                            new String[]{String.valueOf(id)});
                    values.clear();
                    // A pause (12) or a deletion (-1) makes the thread return here. The partial
                    // file stays for a later resume, and no final status is written.
                    if (readStatus(id) != DownloadsContract.STATUS_RUNNING) {
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            values.put("status", DownloadsContract.STATUS_SUCCESSFUL);
            // The final size is the number of bytes actually on disk, replacing the estimate.
            values.put("total_size", done);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a response other than 200 or 206, marks the row failed.
            values.put("status", DownloadsContract.STATUS_FAILED);
        }
        values.put("last_modified_timestamp", System.currentTimeMillis());
        // Written only while the row is still running, so a download paused or deleted in the
        // meantime keeps that state.
        getContentResolver().update(DownloadsContract.CONTENT_URI, values, "_id = ? AND status = ?",
                new String[]{String.valueOf(id), String.valueOf(DownloadsContract.STATUS_RUNNING)});
    }
}
