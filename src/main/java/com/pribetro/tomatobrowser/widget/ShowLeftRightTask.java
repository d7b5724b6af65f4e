/*
 * Runs after a horizontal release. It goes back or forward if the matching threshold flag is set,
 * clearing that flag so repeated posts act only once, then resets the gesture state.
 */
package com.pribetro.tomatobrowser.widget;

class ShowLeftRightTask implements Runnable {
        final PullToRefreshBase owner;
        ShowLeftRightTask(PullToRefreshBase owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (owner.leftThresholdReached) {
                owner.leftThresholdReached = false;
                if (owner.activity != null) {
                    owner.activity.goBack();
                }
            }
            if (owner.rightThresholdReached) {
                owner.rightThresholdReached = false;
                if (owner.activity != null) {
                    owner.activity.navigateForward();
                }
            }
            owner.resetTouchState();
        }
    }
