package com.pribetro.tomatobrowser.widget;

/**
 * Callbacks of ListViewCompat: onRefresh when a pull-down refresh is released, onLoadMore when
 * more items are asked for.
 */
public interface LoadListener {
    void onRefresh();

    void onLoadMore();
}
