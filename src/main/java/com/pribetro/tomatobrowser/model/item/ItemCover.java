package com.pribetro.tomatobrowser.model.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribetro.tomatobrowser.widget.ItemType;

/**
 * A history or favourite entry: sourceId is the row id, name the title, path the URL, caption the
 * local icon path, fileSize the visit time in ms and ratio the visit count.
 */
public class ItemCover {

    private long sourceId;
    private String name;
    private String path;
    private boolean selected;
    private Bitmap image;
    private String caption;
    private long fileSize;
    private double ratio;
    private ItemType badge;
    private int lastModified;
    private boolean visible = true;

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Decodes the stored image bytes; null or undecodable bytes leave no image.
     */
    public void setImage(byte[] data) {
        this.image = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setBadge(ItemType badge) {
        this.badge = badge;
    }

    public void setLastModified(int lastModified) {
        this.lastModified = lastModified;
    }

    public boolean getVisible() {
        return visible;
    }
}
