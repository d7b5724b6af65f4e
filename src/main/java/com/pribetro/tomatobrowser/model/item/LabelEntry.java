package com.pribetro.tomatobrowser.model.item;

/**
 * A searched keyword: key is the keyword, value its locale and rank how often it was searched.
 */
public class LabelEntry {

    private String key;
    private String value;
    private int rank;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
