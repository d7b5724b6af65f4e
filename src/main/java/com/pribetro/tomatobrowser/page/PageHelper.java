package com.pribetro.tomatobrowser.page;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.ActionBar;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.view.RootLayout;
import com.pribetro.tomatobrowser.widget.PullToRefreshBase;

/**
 * Builds one page of a tab: a pull-to-refresh view over a header that shows while the page is
 * pulled down, and keeps the header and the bottom toolbar in step with the action bar.
 */
public class PageHelper {

    private int headerLayout;
    private int contentLayout;
    private Activity activity;
    private ActionBar actionBar;
    private View header;
    private boolean refreshEnabled = true;

    public void setHeaderLayout(int layout) {
        headerLayout = layout;
    }

    public void setContentLayout(int layout) {
        contentLayout = layout;
    }

    public void attach(Activity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
    }

    /**
     * Returns a RootLayout whose page view is the content layout's pull-to-refresh view. Views the
     * content layout declares inside it are moved into its scrolling view; the header sits above
     * the page's top edge, where a pull down shows it.
     */
    public View createRoot(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RootLayout root = new RootLayout(context);
        PullToRefreshBase page = (PullToRefreshBase) inflater.inflate(contentLayout, root, false);
        if (page.getRefreshableView() instanceof ViewGroup) {
            ViewGroup target = (ViewGroup) page.getRefreshableView();
            while (page.getChildCount() > 1) {
                View child = page.getChildAt(1);
                page.removeView(child);
                target.addView(child);
            }
        }
        header = inflater.inflate(headerLayout, page, false);
        page.addView(header, 0);
        page.setPadding(0, -header.getLayoutParams().height, 0, 0);
        root.addView(page);
        root.setPageView(page);
        return root;
    }

    /**
     * A page that does not refresh shows no header when pulled.
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        if (header != null) {
            header.setVisibility(enabled && (actionBar == null || actionBar.isShowing()) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setToolbarHidden(boolean hidden) {
        View toolbar = activity == null ? null : activity.findViewById(R.id.bottom_control_bar);
        if (toolbar != null) {
            toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void onActionBarHidden() {
        if (header != null) {
            header.setVisibility(View.INVISIBLE);
        }
    }

    public void onActionBarShown(boolean animate) {
        setRefreshEnabled(refreshEnabled);
        if (animate && header != null && activity != null) {
            header.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_visibility));
        }
    }
}
