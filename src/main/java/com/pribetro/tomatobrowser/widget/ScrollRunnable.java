/*
 * Animates one scroll of a PullToRefreshBase from fromPosition to toPosition over 190 ms,
 * reposting itself on the owner's Handler every 12 ms. Each frame applies the position through the
 * owner method that matches currentMode, and those methods post the task that performs the chosen
 * gesture action.
 */
package com.pribetro.tomatobrowser.widget;

import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

final class ScrollRunnable implements Runnable {
    final PullToRefreshBase owner;
    final int duration;
    final int frameDelay;
    private final Interpolator interpolator;
    private final Handler handler;
    private final int toPosition;
    private final int fromPosition;
    private boolean isRunning;
    private long startTime;
    private int currentPosition;

    public ScrollRunnable(PullToRefreshBase owner, Handler handler, int fromPosition,
                          int toPosition) {
        this.owner = owner;
        duration = 190;
        frameDelay = 12;
        isRunning = true;
        startTime = -1L;
        currentPosition = -1;
        this.handler = handler;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
        interpolator = new AccelerateDecelerateInterpolator();
    }

    public void run() {

        // The first run only records the start time, so movement begins on the second frame.
        if (startTime == -1L)
            startTime = System.currentTimeMillis();
        else {

            // Elapsed time is scaled to 0..1000 and clamped. Example from -150 to 0 at 95 ms: the
            // scaled time is 500, the interpolation gives 0.5, howMuchMore is -75 and the position
            // is -75.
            long normalizedTime = 1000L
                    * (System.currentTimeMillis() - startTime) / duration;
            normalizedTime = Math.max(Math.min(normalizedTime, 1000L), 0L);
            int howMuchMore = Math.round((fromPosition - toPosition)
                    * interpolator.getInterpolation(normalizedTime / 1000F));
            currentPosition = fromPosition - howMuchMore;
            if (owner.currentMode== PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH)
                owner.scrollToWithDelay(currentPosition, true);
            else if (owner.currentMode== PullToRefreshBase.MODE_PULL_UP_TO_REFRESH){
                owner.activity.hideActionBar(true);
                owner.resetTouchState();
            }else if (owner.currentMode== PullToRefreshBase.MODE_PULL_LEFT_TO_FULL_SCREEN
                    || owner.currentMode== PullToRefreshBase.MODE_PULL_RIGHT_TO_FULL_SCREEN){
                owner.scrollHorizontalTo(currentPosition, true);
            }

        }
        // At scaled time 1000 the position equals toPosition exactly, which ends the loop; stop()
        // also ends it.
        if (isRunning && toPosition != currentPosition)
            handler.postDelayed(this, frameDelay);
    }

    public void stop() {
        isRunning = false;
        // Removing any queued frame lets animateScrollTo replace a running animation cleanly.
        handler.removeCallbacks(this);
    }
}
