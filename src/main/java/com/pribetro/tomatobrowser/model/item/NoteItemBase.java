/*
 * Holds one note's fields and carries them across component boundaries as a Parcel. writeToParcel
 * and CREATOR walk the same twelve values in the same order, mixing strings, longs and ints.
 * Adding, removing or reordering a field must therefore be done in both places, or every later
 * value is read into the wrong field. The widget field and any fields a subclass adds are not part
 * of that sequence, and CREATOR always rebuilds a plain NoteItemBase.
 */
package com.pribetro.tomatobrowser.model.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribetro.tomatobrowser.widget.SlideView;

/**
 * One note. title holds the server's itemId, author the note text, tags the update time in ms,
 * footer the page URL, thumbnailUrl the page title, content the images JSON, location the videos
 * JSON and viewType the action (1 listed, 2 deleted here and waiting for the server).
 */
public class NoteItemBase implements Parcelable {

    /** The row view showing this note; not parcelled. */
    public SlideView widget;

    private String title;
    private String author;
    private long createdTime;
    private String tags;
    private NoteType type;
    private String source;
    private String footer;
    private String thumbnailUrl;
    private String content;
    private String location;
    private String draft;
    /**
     * The action value, 1 or 2, is copied through the Parcel unchanged.
     */
    private int viewType;

    /**
     * CREATOR calls this empty constructor and then fills the private fields directly.
     */
    public NoteItemBase() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * A null time is stored as 0, since the field is a primitive long.
     */
    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime == null ? 0 : createdTime;
    }

    /**
     * The update time is kept as the tags text, the form it is stored in.
     */
    public void setUpdatedTime(Long updatedTime) {
        // String.valueOf turns 1700 into "1700" and a null Long into the text "null".
        this.tags = String.valueOf(updatedTime);
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public NoteType getType() {
        return type;
    }

    public void setType(NoteType type) {
        this.type = type;
    }

    /**
     * Writes the same field as setType.
     */
    public void setNoteType(NoteType type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(author);
        out.writeLong(createdTime);
        out.writeString(tags);
        // A missing type is written as 0, a value no NoteType uses, so the reader can tell it
        // apart from 1 and 2.
        out.writeInt(type == null ? 0 : type.getValue());
        out.writeString(source);
        out.writeString(footer);
        out.writeString(thumbnailUrl);
        out.writeString(content);
        out.writeString(location);
        out.writeString(draft);
        out.writeInt(viewType);
    }

    public static final Parcelable.Creator<NoteItemBase> CREATOR = new Parcelable.Creator<NoteItemBase>() {
        public NoteItemBase createFromParcel(Parcel in) {
            NoteItemBase item = new NoteItemBase();
            item.title = in.readString();
            item.author = in.readString();
            item.createdTime = in.readLong();
            item.tags = in.readString();
            int type = in.readInt();
            // 0 restores the null type. Any other value goes through fromValue, which maps 1 to
            // SELF_EDIT and everything else to FETCHED.
            item.type = type == 0 ? null : NoteType.fromValue(type);
            item.source = in.readString();
            item.footer = in.readString();
            item.thumbnailUrl = in.readString();
            item.content = in.readString();
            item.location = in.readString();
            item.draft = in.readString();
            item.viewType = in.readInt();
            return item;
        }

        public NoteItemBase[] newArray(int size) {
            return new NoteItemBase[size];
        }
    };
}
