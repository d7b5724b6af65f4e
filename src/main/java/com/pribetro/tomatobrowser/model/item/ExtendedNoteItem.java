package com.pribetro.tomatobrowser.model.item;

/**
 * A top site. The columns of the site tables land in these fields: domain in shareUrl, isfirst in
 * likeCount, name in iconUrl, suffix in shareText, toporder in priority, type in commentCount, url
 * in description, nid in footer, hot in status, country in subtitle, scountry in title and logourl
 * in nickname. signature holds the local path of the downloaded logo.
 */
public class ExtendedNoteItem extends NoteItemBase {

    String shareUrl;
    int likeCount;
    String iconUrl;
    String shareText;
    int priority;
    int commentCount;
    String description;
    int status;
    String subtitle;
    String nickname;
    boolean favorite;
    String signature;

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The site's URL, kept as its description. */
    public String getUrl() {
        return description;
    }

    public void setUrl(String url) {
        this.description = url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
