package com.pribetro.tomatobrowser.download;

/**
 * Which download rows DownloadController.query returns.
 */
public class DownloadQuery {

    boolean onlyVisible;

    /**
     * Keeps only the rows that are shown in the download screen.
     */
    public DownloadQuery setOnlyVisible(boolean onlyVisible) {
        this.onlyVisible = onlyVisible;
        return this;
    }
}
