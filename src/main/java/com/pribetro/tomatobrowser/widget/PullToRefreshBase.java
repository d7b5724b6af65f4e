/*
 * Wraps one child view in a vertical LinearLayout and turns one-finger drags into browser gestures
 * by scrolling the whole layout. onInterceptTouchEvent watches the start of a drag and, once it is
 * clearly downward or sideways, sets isPulling and currentMode so that onTouchEvent receives the
 * rest of the gesture. updateScrollPosition makes the layout follow the finger and records the
 * action the drag has reached in shared flags. On release, animateScrollTo hands the return scroll
 * to ScrollRunnable, whose frames post ShowTopViewTask or ShowLeftRightTask to carry out the
 * flagged action and clear the flags. Subclasses supply the child view and say when each pull
 * direction may start.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.pribetro.tomatobrowser.MainActivity;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.Logger;

public abstract class PullToRefreshBase extends LinearLayout {
    static final int MODE_PULL_DOWN_TO_REFRESH = 1;
    static final int MODE_PULL_UP_TO_REFRESH = 2;
    static final int MODE_BOTH = 3;
    static final int MODE_PULL_LEFT_TO_FULL_SCREEN = 4;
    static final int MODE_PULL_RIGHT_TO_FULL_SCREEN = 5;
    /**
     * These reuse 4 and 5, so LEFT_TO_BACK equals LEFT_TO_FULL_SCREEN and RIGHT_TO_FORWARD equals
     * RIGHT_TO_FULL_SCREEN. updateScrollPosition switches on the first pair, while animateScrollTo
     * and ScrollRunnable compare against the second.
     */
    static final int MODE_PULL_LEFT_TO_BACK = 4;
    static final int MODE_PULL_RIGHT_TO_FORWARD = 5;

    public Context context;
    public AttributeSet attributeSet;
    MainActivity activity;
    View refreshableView;
    String logTag = "PullToRefreshBase";

    private final static float OFFSET_RATIO = 2;

    /**
     * Until a pull starts, the lastMotion fields keep the ACTION_DOWN point, so the deltas in
     * onInterceptTouchEvent add up over several moves instead of being measured move to move.
     */
    private float lastMotionX;
    private float lastMotionY;
    private float initialMotionY;
    /**
     * ACTION_DOWN sets initialMotionX, and it is set again when sideways tracking starts during a
     * pull-down, so handleRelease measures sideways distance from that later point.
     */
    private float initialMotionX;

    private float dragThreshold;
    private float fullScreenThreshold;
    private float minDragDistance;
    private int touchSlop;

    /**
     * While this is true the layout owns the drag: onInterceptTouchEvent returns it, and
     * onTouchEvent scrolls only while it holds.
     */
    private boolean isPulling = false;
    private int refreshState = 0;
    private int mode = MODE_BOTH;
    private int headerOffset = 0;
    private ScrollRunnable scrollRunnable;
    private final Handler handler = new Handler();
    /**
     * The first three flags are read by ShowTopViewTask and the two threshold flags by
     * ShowLeftRightTask; resetTouchState clears all five.
     */
    boolean showingTopView = false;
    boolean pendingRefresh = false;
    boolean fullScreenMode = false;
    boolean leftThresholdReached = false;
    boolean rightThresholdReached = false;
    private OnRefreshListener refreshListener;
    /**
     * Set per gesture in onInterceptTouchEvent; init starts it at mode whenever mode is not
     * MODE_BOTH.
     */
    int currentMode;
    /**
     * Becomes true once a pull-down passes minDragDistance, which lets onTouchEvent begin tracking
     * sideways movement.
     */
    private boolean leftOverThreshold = false;
    private boolean isDraggingX = false;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, int mode) {
        super(context);
        this.mode = mode;
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final View getRefreshableView() {
        return refreshableView;
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        getRefreshableView().setLongClickable(longClickable);
    }

    public final void resetIfScrolling() {
        if (refreshState != 0) {
            resetState();
        }
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN
                && event.getEdgeFlags() != 0) {
            return false;
        }
        boolean handled = false;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The start point is recorded only when some vertical pull is allowed. Returning
                // true for the down event keeps the rest of the gesture coming to this view.
                if (canPullForMode()) {
                    lastMotionY = initialMotionY = event.getY();
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isPulling) {
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    // On the first move after the pull-down threshold is crossed, sideways
                    // tracking starts with its origin at the current x.
                    if (leftOverThreshold && !isDraggingX) {
                        isDraggingX = true;
                        initialMotionX = event.getX();
                    }

                    updateScrollPosition();
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.updateGestureView(true);
                if (isPulling) {
                    isPulling = false;
                    // A normal release animates the scroll back to 0, and the animation frames
                    // post the task that performs the flagged action. In full-screen mode no
                    // scroll animation runs, and ShowTopViewTask is posted directly with distance
                    // 0 to close the tab.
                    if (!fullScreenMode) {
                        animateScrollTo(0);
                    } else {
                        scrollToWithDelay(0, true);
                        refreshState = 0;
                        isPulling = false;
                    }

                    handled = true;
                } else {
                    resetTouchState();
                }
                break;
        }

        return handled;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {

        boolean isGesture = PreferenceHelper.getBoolean(context,"tomato_gesture");
        if (event.getPointerCount() > 1) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isPulling = false;
                return false;

            case MotionEvent.ACTION_DOWN:
                isDraggingX = false;
                isPulling = false;
                lastMotionX = 0;
                lastMotionY = initialMotionY = event.getY();
                lastMotionX = initialMotionX = event.getX();

                // For a WebView the toolbar is shown again, and the page passes its html element's
                // scrollWidth to window.get_source.getContentWidth.
                if (refreshableView instanceof WebView) {
                    activity.setToolbarHidden(false);
                    ((WebView) refreshableView).loadUrl("javascript:window.get_source" +
                            ".getContentWidth" +
                            "(document" +
                            ".getElementsByTagName('html')[0].scrollWidth);");
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isPulling) {
                    // We're currently in a pull event so
                    // intercept the touch event!
                    return true;
                }

                final float currentX = event.getX();
                final float currentY = event.getY();
                // Example with touchSlop 8: a finger goes down at y 100 and then moves to 104 and
                // 112. Because lastMotionY stays at 100, absDiffY is 4 and then 12, so the second
                // move can start a pull.
                final float deltaY = currentY - lastMotionY;
                final float absDiffY = Math.abs(deltaY);
                final float absDiffX = Math.abs(currentX - lastMotionX);
                Logger.debug(logTag, "y: " + absDiffY + "|touchSlop=" + touchSlop + "|x=" + absDiffX + "| lastMotionX : " + lastMotionX + "| x=" + currentX + "|" + " tomatoGesture: " + isGesture);
                activity.setToolbarHidden(false);
                // First we should check this event
                // being a potential scroll
                if (absDiffY > touchSlop
                        && absDiffY > absDiffX && canPullForMode()) {

                    // A downward drag starts a pull-down only when isReadyForPullDown allows it;
                    // from the next move on, the layout intercepts.
                    if ((this.mode == MODE_PULL_DOWN_TO_REFRESH || this.mode == MODE_BOTH)
                            && deltaY >= 0.0001f && isReadyForPullDown()) {

                        lastMotionY = currentY;
                        isPulling = true;
                        currentMode = MODE_PULL_DOWN_TO_REFRESH;
                        Logger.debug(logTag, "MODE_PULL_DOWN_TO_REFRESH---" + isPulling + "|" + currentMode);
                        activity.showActionBar(true);
                        activity.setTitleVisibility(View.VISIBLE);

                    } else if ((this.mode == MODE_PULL_UP_TO_REFRESH || this.mode == MODE_BOTH)
                            && deltaY <= 0.0001f && isReadyForPullUp()) {

                        // An upward drag never sets isPulling, so the child keeps scrolling. For a
                        // WebView this branch only hides the toolbar and action bar, and in
                        // MODE_BOTH it also records MODE_PULL_UP_TO_REFRESH.
                        if (refreshableView instanceof WebView) {
                            if (mode == MODE_BOTH) {
                                currentMode = MODE_PULL_UP_TO_REFRESH;
                            }
                            activity.setToolbarHidden(true);
                            activity.hideActionBar(true);
                        }
                        Logger.debug(logTag, "MODE_PULL_UP_TO_FULL_SCREEN");

                    }
                } else if (absDiffX > touchSlop
                        && absDiffX > 30 + absDiffY) {
                    // A finger moving right (currentX above lastMotionX) selects the "LEFT" mode,
                    // and moving left selects the "RIGHT" mode.
                    if (lastMotionX < currentX && isReadyForPullLeft()) {
                        // The 30-pixel margin keeps diagonal drags from counting as sideways: dx
                        // 50 with dy 25 fails (50 is not above 55), while dx 60 passes.
                        // initialMotionX keeps the down point, so the scroll covers the whole drag
                        // so far.
                        lastMotionX = currentX;
                        isPulling = true;
                        currentMode = MODE_PULL_LEFT_TO_FULL_SCREEN;
                        activity.setTitleVisibility(View.GONE);
                        Logger.debug(logTag, "MODE_PULL_Left_TO_FULL_SCREEN");
                    } else if (lastMotionX > currentX && isReadyForPullRight()) {
                        lastMotionX = currentX;
                        isPulling = true;
                        currentMode = MODE_PULL_RIGHT_TO_FULL_SCREEN;
                        activity.setTitleVisibility(View.GONE);
                        Logger.debug(logTag, "MODE_PULL_RIGHT_TO_FULL_SCREEN");
                    }

                }
                break;
        }
        // Because interception happens only once a pull is active, taps and ordinary scrolling
        // stay with the child.
        return isPulling;
    }

    /**
     * init calls this during construction, before subclass field initializers have run.
     */
    protected abstract View createRefreshableView(Context context, AttributeSet attrs);

    protected void addRefreshableView(Context context, View refreshableView) {
        addView(refreshableView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /**
     * Each of these reports whether a pull in its direction may start from the child's current
     * state; they are checked on every relevant event.
     */
    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    protected abstract boolean isReadyForPullLeft();

    protected abstract boolean isReadyForPullRight();

    protected void resetState() {
        refreshState = 0;
        isPulling = false;
        animateScrollTo(0);
    }

    /**
     * Vertical scrolling stops once full-screen mode is chosen. With withDelay, ShowTopViewTask
     * runs 150 ms later. ScrollRunnable posts one such task per frame, and the first to run clears
     * the flags, so the later ones only reset state.
     */
    protected final void scrollToWithDelay(int scrollValue, boolean withDelay) {
        if (!fullScreenMode) {
            scrollTo(0, scrollValue);
        }
        if (withDelay) {
            handler.postDelayed(new ShowTopViewTask(this, scrollValue), 150);
        }
    }

    /**
     * ShowLeftRightTask runs 200 ms after each call that passes withDelay, and it navigates only
     * once because it clears the threshold flags.
     */
    protected final void scrollHorizontalTo(int scrollValue, boolean withDelay) {
        scrollTo(scrollValue, 0);
        if (withDelay) {
            handler.postDelayed(new ShowLeftRightTask(this), 200);
        }
    }

    /**
     * Any running animation is stopped first, so two animations never scroll at once. The start
     * position is taken from the axis that currentMode uses; for any other mode it is 0, and
     * animating to 0 then starts nothing.
     */
    protected final void animateScrollTo(int scrollValue) {
        if (scrollRunnable != null) {
            scrollRunnable.stop();
        }

        int currentPos = 0;
        if (currentMode == MODE_PULL_DOWN_TO_REFRESH) {
            currentPos = getScrollY();
        } else if (currentMode == MODE_PULL_LEFT_TO_FULL_SCREEN
                || currentMode == MODE_PULL_RIGHT_TO_FULL_SCREEN) {
            currentPos = getScrollX();
        }
        if (currentPos != scrollValue) {
            scrollRunnable = new ScrollRunnable(this, handler, currentPos,
                    scrollValue);
            handler.post(scrollRunnable);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        attributeSet = attrs;
        setOrientation(LinearLayout.VERTICAL);

        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }

        touchSlop = ViewConfiguration.getTouchSlop();

        // Styleables from XML: the mode, the background of this view and the
        // background of the refreshable view
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PullToRefresh);
        if (a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
            mode = a.getInteger(R.styleable.PullToRefresh_ptrMode, MODE_BOTH);
        }

        int screenWidth = BrowserUtils.getScreenWidth();
        int screenHeight = BrowserUtils.getScreenHeight();
        // Example: a 1080x1920 screen gives minScreenDime 1080, minDragDistance 108 and
        // dragThreshold 180. The division is done on ints before the result is stored as a float.
        int minScreenDime = screenWidth > screenHeight ? screenHeight
                : screenWidth;
        minDragDistance = minScreenDime / 10;
        dragThreshold = minScreenDime / 6;
        fullScreenThreshold = dragThreshold;
        this.refreshableView = createRefreshableView(activity, attrs);
        addRefreshableView(context, refreshableView);
        if (a.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
            setBackgroundResource(a.getResourceId(R.styleable.PullToRefresh_ptrHeaderBackground, -1));
        }
        if (a.hasValue(R.styleable.PullToRefresh_ptrAdapterViewBackground)) {
            this.refreshableView.setBackgroundResource(a.getResourceId(R.styleable.PullToRefresh_ptrAdapterViewBackground, -1));
        }
        a.recycle();

        // headerOffset is 0, so every padding here is 0; MODE_BOTH applies the offset to the
        // bottom edge as well as the top.
        switch (mode) {
            case MODE_BOTH:
                setPadding(0, -headerOffset, 0, -headerOffset);
                break;
            default:
                setPadding(0, -headerOffset, 0, 0);
                break;
        }

        // If we're not using MODE_BOTH, then just set the
        // current Mode as
        // the mode
        if (mode != MODE_BOTH) {
            currentMode = mode;
        }
    }

    private boolean updateScrollPosition() {

        int scrollY = getScrollY();
        boolean doScroll = true;
        switch (currentMode) {
            case MODE_PULL_LEFT_TO_BACK:
                // A finger moving right gives a positive diff, which is applied as a negative x
                // scroll so the content shifts right; leftward movement is clamped to 0. Example:
                // initial x 100 and current x 350 give scrollX -250, which passes a dragThreshold
                // of 180 and arms going back.
                float diff = lastMotionX - initialMotionX;
                float scrollDistance = Math.round(diff / 1.0F);
                Logger.debug(logTag, "MODE_PULL_LEFT_TO_BACK :" + scrollDistance);
                scrollHorizontalTo(-(int) (scrollDistance > 0 ? scrollDistance
                        : 0), false);
                if (scrollDistance > dragThreshold) {
                    leftThresholdReached = true;
                    activity.showPrevGesture(true);
                } else {
                    leftThresholdReached = false;
                    activity.showPrevGesture(false);
                }
                break;
            case MODE_PULL_RIGHT_TO_FORWARD:
                // Mirror of the left case: only leftward movement counts. Example: initial 600 and
                // current 400 scroll x to 200, which is then checked against fullScreenThreshold.
                scrollDistance = lastMotionX - initialMotionX;
                Logger.debug(logTag, "MODE_PULL_RIGHT_TO_FORWARD :" + scrollDistance);
                scrollDistance = lastMotionX - initialMotionX > 0 ? 0
                        : Math.round(Math.abs(scrollDistance) / 1.0F);
                scrollHorizontalTo((int) scrollDistance, false);
                if (scrollDistance > fullScreenThreshold) {
                    rightThresholdReached = true;
                    activity.showNextGesture(true);
                } else {
                    rightThresholdReached = false;
                    activity.showNextGesture(false);
                }
                break;
            default:
                // Only downward movement counts, and it is halved by OFFSET_RATIO. Example:
                // initial y 100 and current y 400 give -150, which is past a minDragDistance of
                // 108, so the gesture view is shown and sideways selection is enabled.
                scrollDistance = Math.min(initialMotionY - lastMotionY, 0f);
                float scrollDistanceX = isDraggingX
                        ? lastMotionX - initialMotionX : 0;

                scrollDistance = Math.round(scrollDistance / OFFSET_RATIO);
                if (scrollDistance < 0) {
                    if (Math.abs(scrollDistance) > minDragDistance) {
                        leftOverThreshold = true;
                        activity.setGestureVisibility(View.VISIBLE);
                    } else {
                        leftOverThreshold = false;
                        isDraggingX = false;
                        activity.setGestureVisibility(View.INVISIBLE);
                    }
                    handleRelease(scrollDistanceX, (int) scrollDistance);
                }

                scrollToWithDelay((int) scrollDistance, false);

                doScroll = scrollY != (int) scrollDistance;

                break;
        }
        return doScroll;
    }

    /**
     * 0 arms a new page, 1 a refresh and 2 closing the tab; any other value disarms all three.
     * Afterwards at most one of the flags is true.
     */
    private void setTopViewState(int showTopView) {
        if (showTopView == 0) {
            showingTopView = true;
            pendingRefresh = false;
            fullScreenMode = false;
        } else if (showTopView == 1) {
            showingTopView = false;
            pendingRefresh = true;
            fullScreenMode = false;
        } else if (showTopView == 2) {
            showingTopView = false;
            pendingRefresh = false;
            fullScreenMode = true;
        } else {
            showingTopView = false;
            pendingRefresh = false;
            fullScreenMode = false;
        }
    }

    /**
     * This runs on every move of a pull-down, so the armed action follows the finger until
     * release. Example with minDragDistance 108 and scrollY -150: a sideways drag of 40 arms
     * refresh, 150 arms closing, and -120 arms a new page. If |scrollY| equals minDragDistance
     * exactly and the sideways drag is within ±100, no branch matches and the previous choice
     * stays.
     */
    private void handleRelease(float scrollDistance, int scrollY) {
        if (!isDraggingX) {
            resetTouchState();
            return;
        }
        activity.clearGestureSelection();
        if (scrollDistance > -100 && scrollDistance < 100
                && Math.abs(scrollY) > minDragDistance) {
            setTopViewState(1);
            activity.showGestureHint(1);
        } else if (Math.abs(scrollY) < minDragDistance) {
            setTopViewState(-1);
        } else if (scrollDistance >= 100) {
            setTopViewState(2);
            activity.showGestureHint(2);
        } else if (scrollDistance <= -100) {
            setTopViewState(0);
            activity.showGestureHint(0);
        }
    }

    /**
     * Any mode other than 1, 2 or 3 returns false, which blocks vertical pulls and the down
     * handling in onTouchEvent.
     */
    private boolean canPullForMode() {
        boolean canPullForMode = false;
        switch (mode) {
            case MODE_PULL_DOWN_TO_REFRESH:
                canPullForMode = isReadyForPullDown();
                break;
            case MODE_PULL_UP_TO_REFRESH:
                canPullForMode = isReadyForPullUp();
                break;
            case MODE_BOTH:
                if (isReadyForPullUp() || isReadyForPullDown()) {
                    canPullForMode = true;
                }
                break;
        }
        return canPullForMode;
    }

    /**
     * leftOverThreshold and isPulling are not reset here.
     */
    final void resetTouchState() {
        initialMotionX = 0;
        isDraggingX = false;
        showingTopView = false;
        rightThresholdReached = false;
        leftThresholdReached = false;
        pendingRefresh = false;
        fullScreenMode = false;
        activity.clearGestureSelection();
    }

    /**
     * setOnRefreshListener must have been called first, because the listener is invoked without a
     * null check.
     */
    final void onRefreshTriggered() {
        refreshListener.onRefresh();
        shakeView(refreshableView);
        FlurryAgent.logEvent("ACTION_WEB_REFRESH");
    }

    private void shakeView(View v) {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        v.startAnimation(shake);
    }
}
