/*
 * Scroll listener for an AbsListView that can also be given a view through attachView.
 */
package com.pribetro.tomatobrowser.widget;

import android.view.View;
import android.widget.AbsListView;

public interface ScrollCallback extends AbsListView.OnScrollListener {

    public void attachView(View view);
}
