package com.pribetro.tomatobrowser.widget;

/**
 * Paired callbacks: onStart2 when loading begins, onFinish when it ends.
 */
public interface LoadListener {
    void onStart2();

    void onFinish();
}
