package com.pribetro.tomatobrowser.download;

import android.webkit.URLUtil;

/**
 * Names the file of a download.
 */
public class DownloadNames {

    /**
     * The name from the Content-Disposition header, else the last segment of the URL.
     */
    public static String resolveFileName(String url, String contentDisposition) {
        return URLUtil.guessFileName(url, contentDisposition, null);
    }
}
