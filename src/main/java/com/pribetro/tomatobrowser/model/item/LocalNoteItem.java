package com.pribetro.tomatobrowser.model.item;

/**
 * A top site as the server sends it to the guide; each setter writes the field the site tables use
 * for that column (see ExtendedNoteItem).
 */
public class LocalNoteItem extends ExtendedNoteItem {

    public void setDomain(String domain) {
        this.shareUrl = domain;
    }

    public void setSuffix(String suffix) {
        this.shareText = suffix;
    }

    public void setTopOrder(int topOrder) {
        this.priority = topOrder;
    }

    public void setType(int type) {
        this.commentCount = type;
    }

    public void setLink(String link) {
        this.description = link;
    }

    public void setCountry(String country) {
        this.subtitle = country;
    }

    public void setLogoUrl(String logoUrl) {
        this.nickname = logoUrl;
    }

    /** A checked site starts selected in the guide. */
    public void setChecked(boolean checked) {
        this.favorite = checked;
    }
}
