package com.pribetro.tomatobrowser.model.item;

/**
 * A user's sync mark: label is the uid, value the since time of the last note sync.
 */
public class CounterItem {

    private String value;
    private String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
