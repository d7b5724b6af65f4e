/*
 * Callback that PullToRefreshBase invokes when a pull-down gesture selects refresh.
 */
package com.pribetro.tomatobrowser.widget;

public interface OnRefreshListener {
    void onRefresh();
}
