package com.pribetro.tomatobrowser;

/**
 * Holds the MainActivity it was built with. The field is final and set once.
 */
public class ActivityHolder {

    final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
