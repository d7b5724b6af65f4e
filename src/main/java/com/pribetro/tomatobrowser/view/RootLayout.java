/*
 * A FrameLayout that keeps a reference to one page view for other code to read back. setPageView
 * stores the view without adding it as a child or laying it out.
 */
package com.pribetro.tomatobrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RootLayout extends FrameLayout {

    private boolean pageLoaded = false;

    /**
     * Null until setPageView is called.
     */
    private View pageView;

    public RootLayout(Context context) {
        super(context);
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getPageView() {
        return pageView;
    }

    public void setPageView(View pageView) {
        this.pageView = pageView;
    }

}
