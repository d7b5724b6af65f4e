package com.pribetro.tomatobrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of a browser page, wrapped by PullToRefreshWebView.
 */
public class ObservableWebViewWithHeader extends WebView {

    public ObservableWebViewWithHeader(Context context) {
        super(context);
    }

    public ObservableWebViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
