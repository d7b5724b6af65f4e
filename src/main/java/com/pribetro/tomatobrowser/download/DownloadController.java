/*
 * Manages download rows in DownloadProvider through a ContentResolver, changing only rows and
 * files; DownloadService, which watches the same URI, acts on those changes. Status moves among
 * the running, paused, successful and failed codes of DownloadsContract. Pause and resume change a
 * row only from the matching prior status. load sets a title filter that each later query applies.
 */
package com.pribetro.tomatobrowser.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

/**
 * Queues, lists, pauses, resumes, restarts and deletes downloads in DownloadProvider;
 * DownloadService does the fetching.
 */
public class DownloadController {

    private final ContentResolver resolver;
    /**
     * Starts empty, so before any load the LIKE pattern is %% and matches every non-null title.
     */
    private String titleFilter = "";

    public DownloadController(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
    }

    /**
     * Lists only the downloads whose title contains the text; "" lists all.
     */
    public void load(String titleFilter) {
        this.titleFilter = titleFilter;
    }

    /**
     * Running and paused downloads for list 15, finished and failed ones for any other list,
     * newest first.
     */
    public Cursor query(DownloadQuery query, int listMode) {
        // List 15 selects rows with status 11 or 12; any other list selects 13 or 14.
        String selection = listMode == DownloadsContract.LIST_DOWNLOADING
                ? "status IN (" + DownloadsContract.STATUS_RUNNING + "," + DownloadsContract.STATUS_PAUSED + ")"
                : "status IN (" + DownloadsContract.STATUS_SUCCESSFUL + "," + DownloadsContract.STATUS_FAILED + ")";
        if (query.onlyVisible) {
            selection += " AND visible = 1";
        }
        // The filter is bound as an argument rather than pasted into the SQL. A % or _ in it still
        // acts as a LIKE wildcard.
        selection += " AND title LIKE ?";
        return resolver.query(DownloadsContract.CONTENT_URI, null, selection,
                new String[]{"%" + titleFilter + "%"}, "_id DESC");
    }

    /**
     * Adds a running download of url into the download folder and returns its id.
     */
    public long enqueue(String url, String fileName, String mimeType, String userAgent, long contentLength) {
        // The public Downloads folder on external storage; mkdirs creates it when it is missing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Picks the first free name, checking both files on disk and paths already held by rows.
        // For a.pdf when a.pdf is taken, it tries 1-a.pdf, then 2-a.pdf.
        for (int i = 1; file.exists() || isQueued(file); i++) {
            file = new File(dir, i + "-" + fileName);
        }
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("title", file.getName());
        // Inserted as running, so DownloadService starts fetching when the provider reports the
        // change.
        values.put("status", DownloadsContract.STATUS_RUNNING);
        values.put("total_size", contentLength);
        values.put("bytes_so_far", 0);
        values.put("_data", file.getPath());
        values.put("media_type", mimeType);
        values.put("user_agent", userAgent);
        values.put("visible", 1);
        values.put("last_modified_timestamp", System.currentTimeMillis());
        // The new row's id is parsed from the last path segment of the URI returned by insert.
        return ContentUris.parseId(resolver.insert(DownloadsContract.CONTENT_URI, values));
    }

    public void pauseDownload(long id) {
        setStatus(id, DownloadsContract.STATUS_PAUSED, DownloadsContract.STATUS_RUNNING);
    }

    public void resumeDownload(long id) {
        setStatus(id, DownloadsContract.STATUS_RUNNING, DownloadsContract.STATUS_PAUSED);
    }

    /**
     * Starts a download again from its first byte.
     */
    public void restartDownload(long id) {
        // Removing the old file means DownloadService finds no partial file, sends no Range
        // header, and fetches from byte 0.
        String path = readPath(id);
        if (path != null) {
            new File(path).delete();
        }
        ContentValues values = new ContentValues();
        values.put("status", DownloadsContract.STATUS_RUNNING);
        values.put("bytes_so_far", 0);
        values.put("last_modified_timestamp", System.currentTimeMillis());
        // Unlike pause and resume, this update applies to a row in any status.
        resolver.update(DownloadsContract.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the rows and their files; returns how many rows went.
     */
    public int deleteDownloads(long[] ids) {
        int count = 0;
        for (long id : ids) {
            String path = readPath(id);
            if (path != null) {
                new File(path).delete();
            }
            // Each id is deleted on its own, so the count includes only rows that existed; an
            // unknown id adds 0.
            count += resolver.delete(DownloadsContract.CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
        }
        return count;
    }

    /**
     * Downloads that are running or paused.
     */
    public int getActiveCount() {
        Cursor c = resolver.query(DownloadsContract.CONTENT_URI, new String[]{"_id"}, "status IN (?, ?)",
                new String[]{String.valueOf(DownloadsContract.STATUS_RUNNING), String.valueOf(DownloadsContract.STATUS_PAUSED)}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private void setStatus(long id, int status, int fromStatus) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The status condition makes the update do nothing when the row is not in fromStatus. For
        // example, resuming a finished download changes nothing.
        resolver.update(DownloadsContract.CONTENT_URI, values, "_id = ? AND status = ?",
                new String[]{String.valueOf(id), String.valueOf(fromStatus)});
    }

    /**
     * Whether a download row already writes to the file (it exists only once fetching starts).
     */
    private boolean isQueued(File file) {
        Cursor c = resolver.query(DownloadsContract.CONTENT_URI, new String[]{"_id"}, "_data = ?",
                new String[]{file.getPath()}, null);
        boolean queued = c.getCount() > 0;
        c.close();
        return queued;
    }

    private String readPath(long id) {
        Cursor c = resolver.query(DownloadsContract.CONTENT_URI, new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // null when no row has this id.
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }
}
