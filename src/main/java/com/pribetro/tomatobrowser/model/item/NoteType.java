package com.pribetro.tomatobrowser.model.item;

/**
 * Kind of a note: 1 is a note typed by the user (server type "text"), 2 a clipped page.
 */
public enum NoteType {
    SELF_EDIT(1), FETCHED(2);

    private final int value;

    NoteType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value other than 1 is a clipped page.
     */
    public static NoteType fromValue(int value) {
        return value == SELF_EDIT.value ? SELF_EDIT : FETCHED;
    }
}
