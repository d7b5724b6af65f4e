package com.pribetro.tomatobrowser.model.item;

/**
 * A nation: count is the continent code, url the continent name, position the flag drawable,
 * label the nation name, sortOrder the nation code and description the name shown.
 */
public class SortableItem {

    private int count;
    private String url;
    private int position;
    private String label;
    private int sortOrder;
    private String description;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
