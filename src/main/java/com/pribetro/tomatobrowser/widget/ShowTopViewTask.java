package com.pribetro.tomatobrowser.widget;

import com.flurry.android.FlurryAgent;

/**
 * Runs after a release and performs the one action the drag selected: a new page, a refresh, or
 * closeTabAfterGesture with the stored distance. It then clears all gesture flags.
 */
class ShowTopViewTask implements Runnable {
    final PullToRefreshBase owner;
    private final int distance;

    ShowTopViewTask(PullToRefreshBase owner, int distance) {
        this.owner = owner;
        this.distance = distance;
    }

    @Override
    public void run() {
        if (owner.showingTopView) {
            owner.showingTopView = false;
            if (owner.activity != null) {
                owner.activity.loadUrlDelayed("");
                FlurryAgent.logEvent("ACTION_WEB_GESTURE_NEW");
            }
        }

        if (owner.pendingRefresh) {
            owner.onRefreshTriggered();
            owner.pendingRefresh = false;
        }

        if (owner.fullScreenMode) {
            owner.fullScreenMode = false;
            if (owner.activity != null) {
                owner.activity.closeTabAfterGesture(distance);
                FlurryAgent.logEvent("ACTION_WEB_GESTURE_CLOSE");
            }
        }

        owner.resetTouchState();
    }
}
