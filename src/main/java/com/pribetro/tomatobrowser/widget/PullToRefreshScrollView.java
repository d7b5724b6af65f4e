/*
 * Plugs a ScrollView subclass into PullToRefreshBase as the refreshable view and tells the base
 * class when a pull may begin in each direction. Its own refresh listener, installed by every
 * constructor, only calls resetIfScrolling and logs.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.view.ObservableScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase {
  private final OnRefreshListener refreshListener = new OnRefreshListener() {
    @Override
    public void onRefresh() {
      resetIfScrolling();
      Logger.debug("PullToRefreshScrollView", "------PULL_TO_REFRESH--------");
    }
  };



  public PullToRefreshScrollView(Context context) {
    super(context);
    setOnRefreshListener(refreshListener);
  }

  public PullToRefreshScrollView(Context context, int mode) {
    super(context, mode);
    setOnRefreshListener(refreshListener);
  }

  public PullToRefreshScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnRefreshListener(refreshListener);
  }

  @Override
  protected View createRefreshableView(Context context, AttributeSet attrs) {
    return init(context, attrs);
  }

  protected ObservableScrollView init(Context context, AttributeSet attrs) {
	  ObservableScrollView sv = new ObservableScrollView(context, attrs);
    sv.setId(R.id.scrollview);
    // Fill-viewport stretches a short child to the view height, so such content is at both its top
    // and its bottom at once.
    sv.setFillViewport(true);
    return sv;
  }

  @Override
  protected boolean isReadyForPullDown() {
    // A pull-down is allowed only when the content is scrolled to its top.
    return refreshableView.getScrollY() == 0;
  }

  @Override
  protected boolean isReadyForPullUp() {
    ScrollView sv = (ScrollView)getRefreshableView();
    // True when the visible bottom meets the child's bottom: a child of 1500 px, a view of 800 px
    // and a scroll of 700 px give 700 + 800 - 1500 = 0.
    return sv.getScrollY() + sv.getHeight() - sv.getChildAt(0).getHeight() == 0;
  }

/**
 * Sideways pulls are always allowed.
 */
@Override
protected boolean isReadyForPullLeft() {
	return true;
}

@Override
protected boolean isReadyForPullRight() {
	return true;
}
}
