/*
 * Plugs a web view with a header into PullToRefreshBase and decides for each direction whether the
 * page sits at that edge, so a pull may start. A refresh pull reloads the page, and the chrome
 * client calls resetIfScrolling once progress reaches 100. The right and bottom edges are found by
 * scaling the content size by the zoom scale and comparing it with the scroll offset plus the view
 * size.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.view.ObservableWebViewWithHeader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PullToRefreshWebView extends PullToRefreshBase {

  float lastTouchX = -1;

  /**
   * Installed by every constructor, so each refresh reloads the current page.
   */
  private final OnRefreshListener refreshListener = new OnRefreshListener() {
    @Override
    public void onRefresh() {
      ((ObservableWebViewWithHeader)refreshableView).reload();
      Logger.debug("PullToRefreshWebView", "------PULL_TO_REFRESH--------");
    }
  };

  private final WebChromeClient chromeClient = new WebChromeClient() {
    @Override
    public void onProgressChanged(WebView view, int progress) {

      if (progress == 100) {
        resetIfScrolling();
      }

    }
  };


  public PullToRefreshWebView(Context context) {
    super(context);
    setOnRefreshListener(refreshListener);
  }

  public PullToRefreshWebView(Context context, int mode) {
    super(context, mode);
    setOnRefreshListener(refreshListener);
  }

  public PullToRefreshWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnRefreshListener(refreshListener);
  }

  @Override
  protected View createRefreshableView(Context context, AttributeSet attrs) {
    return init(context, attrs);
  }

  protected ObservableWebViewWithHeader init(Context context, AttributeSet attrs) {
    Logger.debug("dev_user", "PullToRefreshW createRefreshableView-----------");
	  ObservableWebViewWithHeader web = new ObservableWebViewWithHeader(context);
    web.setId(R.id.webview);
    return web;
  }

  @Override
  protected boolean isReadyForPullDown() {

    return refreshableView.getScrollY() == 0;
  }

@Override
protected boolean isReadyForPullLeft() {
	// A left pull needs the page scrolled fully left.
	return refreshableView.getScrollX() == 0;
}

/**
 * Rounds through text: the value is formatted with the pattern and parsed back, so with "#.0" the
 * value 1234.56 becomes "1234.6" and then 1234.6.
 */
public double formatDouble(double d,String pattern) {
    // a fixed '.' separator, as parseDouble reads it
    DecimalFormat df = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
    String numberStr = df.format(d);
    return Double.parseDouble(numberStr);
}
/**
 * Content width is the stored web_width preference times the zoom scale, rounded to one decimal
 * and truncated to int. From Honeycomb on, the right edge must match it exactly: width 980 at
 * scale 1.5 gives 1470, so a 720 px view is ready at scrollX 750. Older versions accept a right
 * edge 6 to 10 px past the content width.
 */
@Override
protected boolean isReadyForPullRight() {
  float width = PreferenceHelper.getInt(context, "web_width");
  int contentWidth =(int) formatDouble(width*((ObservableWebViewWithHeader)refreshableView).getScale(),"#.0");
  int viewWidth = refreshableView.getWidth();
  int rightEdge = refreshableView.getScrollX()+viewWidth;
  boolean scrollComplete = false;
  if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
	  scrollComplete=(((rightEdge-contentWidth)>5)&&((rightEdge-contentWidth)<=10));
else
	  scrollComplete=(contentWidth==rightEdge);
  	
return scrollComplete;
}

/**
 * Content height times scale must equal the bottom edge exactly: 2000 at scale 1.5 gives 3000,
 * which a 1000 px view reaches at scrollY 2000.
 */
@Override
protected boolean isReadyForPullUp() {
	float height = ((ObservableWebViewWithHeader)refreshableView).getContentHeight();
	int contentHeight = (int) (height*((ObservableWebViewWithHeader)refreshableView).getScale());
	int viewHeight = refreshableView.getHeight();
	int bottomEdge = refreshableView.getScrollY()+viewHeight;
	return contentHeight==bottomEdge;
}
}
