/*
 * Carries one download's id, byte counts, file path, status, title, source URI, MIME type and
 * timestamp. Values come in through the setters. The list side reads most of them back through the
 * four note-style getters at the end, which return stored fields under other names. So setTitle,
 * setFilePath, setStatus and setMimeType are what feed getSubtitle, getTag, getCount and getNote.
 */
package com.pribetro.tomatobrowser.model.item;

/**
 * One download row. The list reads it through note-style names: subtitle is the file name, tag
 * the local path, count the status and note the MIME type.
 */
public class NoteStats {

    private long id;
    /**
     * Both sizes are plain byte counts set by the caller; the class computes no progress from
     * them.
     */
    private long totalSize;
    private long downloadedSize;
    private String filePath;
    private int status;
    private String title;
    private String uri;
    private String mimeType;
    private long timestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSubtitle() {
        return title;
    }

    public String getTag() {
        return filePath;
    }

    public int getCount() {
        return status;
    }

    public String getNote() {
        return mimeType;
    }
}
