/*
 * Receives the horizontal and vertical scroll offsets, in pixels, from ObservableScrollView.
 */
package com.pribetro.tomatobrowser.view;

public interface ScrollChangedCallback {

    void onScroll(int x, int y);

}
