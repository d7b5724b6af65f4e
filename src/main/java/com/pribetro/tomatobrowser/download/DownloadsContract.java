package com.pribetro.tomatobrowser.download;

import android.net.Uri;

/**
 * The download rows of DownloadProvider and the app's own status codes.
 */
public final class DownloadsContract {

    public static final String AUTHORITY = "com.pribetro.tomatobrowser.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    static final int STATUS_RUNNING = 11;
    static final int STATUS_PAUSED = 12;
    static final int STATUS_SUCCESSFUL = 13;
    static final int STATUS_FAILED = 14;

    /** List of the downloads tab. */
    static final int LIST_DOWNLOADING = 15;
}
