/*
 * Declares the downloads table for TableProvider: the database file, the table name, its create
 * statement, the content URI, and the MIME type for lists of its rows. The columns are the ones
 * DownloadController writes and DownloadService reads.
 */
package com.pribetro.tomatobrowser.download;

import com.pribetro.tomatobrowser.provider.TableProvider;

/**
 * Keeps the download rows and tells observers of DownloadsContract.CONTENT_URI about each change.
 */
public class DownloadProvider extends TableProvider {

    public DownloadProvider() {
        super("downloads.db", "downloads", "CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
                + " status INTEGER, total_size INTEGER, bytes_so_far INTEGER, _data TEXT, media_type TEXT,"
                + " user_agent TEXT, visible INTEGER, last_modified_timestamp INTEGER)",
                DownloadsContract.CONTENT_URI, "vnd.android.cursor.dir/vnd.com.pribetro.tomatobrowser.download");
    }
}
