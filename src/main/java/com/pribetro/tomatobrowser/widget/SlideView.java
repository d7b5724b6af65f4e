/*
 * List item view that slides left to reveal a button. The owner feeds touch events into
 * handleTouchEvent. Moves that are mostly horizontal drag the scroll offset between 0 and
 * buttonWidth, and on release the offset snaps open or shut through a Scroller that computeScroll
 * advances frame by frame. status tracks hidden (0), dragging (1) and open (2). shrink and close
 * scroll back to 0, and the slide listener hears 0 or 2 when the item snaps on release.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.pribetro.tomatobrowser.NoteListActivity;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.util.Logger;

/**
 * 可侧滑显示按钮的列表项视图
 */
public class SlideView extends LinearLayout {

    private LinearLayout contentLayout;

    private Scroller scroller;
    /**
     * Width in dp until initView converts it to pixels; at density 2.0, for example, it becomes
     * 240 px, the farthest scroll offset the item can reach.
     */
    private int buttonWidth = 120; //侧滑时按钮要滑出的宽度，初始化时由dp转换成像素
    private int lastX = 0;
    private int lastY = 0;
    private Context context;
    //侧滑状态定义
    //0代表初始状态即隐藏按钮状态   1代表正在滑动状态即按钮已经显示出来但是没有松手的状态
    //2代表侧滑按钮已经完全滑出并固定住的状态
    int status = 0;
    /**
     * Static, so it is shared by every SlideView and holds how the latest move on any item was
     * classed.
     */
    public static SlideDirection direction;

    OnSlideListener slideListener;
    boolean isScrolling = false;
    private View holder;

    public View getHolderView() {
        return holder;
    }

    public SlideView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        context = getContext();
        scroller = new Scroller(context);

        setOrientation(HORIZONTAL);
        // Inflates the merge layout straight into this view, so view_content, holder and the
        // delete button become its children.
        View.inflate(context, R.layout.slide_view_merge, this);
        contentLayout = (LinearLayout) findViewById(R.id.view_content);
        buttonWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonWidth, getResources().getDisplayMetrics()));
        holder = findViewById(R.id.holder);
    }

    public void setButtonText(CharSequence text) {
        ((TextView) findViewById(R.id.delete)).setText(text);
    }

    public void setContentView(View view) {
        // Content goes into the inner container, beside the button that comes from the merge
        // layout.
        contentLayout.addView(view);
    }

    public void setOnSlideListener(OnSlideListener slideListener) {
        this.slideListener = slideListener;
    }

    //如果按钮已滑出则缩回
    public void shrink() {
        // A non-zero offset means the button is at least partly out.
        // NoteListActivity.suppressItemClick is set while such an item slides back and cleared
        // when nothing was open.
        if (getScrollX() != 0) {
            NoteListActivity.suppressItemClick = true;
            this.smoothScrollTo(0, 0);
        } else {
            NoteListActivity.suppressItemClick = false;
        }
    }

    // Scrolls the button back in at once, with no click suppression.
    public void close() {
        this.smoothScrollTo(0, 0);
        this.status = 0;
    }

    //处理列表项的触摸事件
    public void handleTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int scrollX = getScrollX();
        Logger.debug("SlideView", "x=" + x + "  y=" + y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //停止正在进行的滚动动画
                if (!scroller.isFinished()) {
                    // Stopping a running snap lets a new drag start from the offset the item shows
                    // now.
                    scroller.abortAnimation();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 当手指松开时，根据当前的滚动值来判定应该滚动到哪里，这里是控制滑动出侧滑按钮
                int newScrollX = 0;
                // 这里的buttonWidth应该是侧滑按钮的宽度
                // 如果就是想让该侧滑按钮被选中之前就滑动展现出来 则将35换成一个比较小的数即可
                if (scrollX - buttonWidth * 0.35 > 0) {
                    // Snaps open only past 35% of the width. With 240 px, a release at offset 100
                    // opens to 240, and one at 80 closes to 0.
                    newScrollX = buttonWidth;
                }
                this.smoothScrollTo(newScrollX, 0);
                if (slideListener != null) {
                    // Only when a listener is set are both the callback and status updated, to 0
                    // for shut and 2 for open.
                    slideListener.onSlide(this, newScrollX == 0 ? 0 : 2);
                    this.status = newScrollX == 0 ? 0 : 2;
                }
                break;
            }
            //正在滑动时候
            case MotionEvent.ACTION_MOVE: {
                //计算一下位移
                int deltaX = x - lastX;
                int deltaY = y - lastY;
                // The scroll offset grows as the finger moves left: offset 50 with deltaX -12
                // gives 62.
                int newScrollX = scrollX - deltaX;
                // Horizontal needs |deltaX| to be at least twice |deltaY| (12 against 4 passes, 12
                // against 7 fails) and ListViewCompat.scrollDirection to be other than 2.
                if (Math.abs(deltaX) >= Math.abs(deltaY) * 2 && ListViewCompat.scrollDirection != 2) {
                    direction = SlideDirection.HORIZONAL;
                    Logger.debug("Tomato", "delta:" + deltaX);
                    Logger.debug("Tomato", "delta2:" + newScrollX);
                    // Moves of 5 px or less either way are ignored and clear
                    // ListViewCompat.isLocked. Larger ones drag the item, clamped to
                    // 0..buttonWidth, and set the flag.
                    if (deltaX < -5 || deltaX > 5) {
                        if (newScrollX < 0) {
                            newScrollX = 0;
                        } else if (newScrollX > buttonWidth) {
                            newScrollX = buttonWidth;
                        }
                        this.status = 1;
                        this.scrollTo(newScrollX, 0);
                        ListViewCompat.isLocked = true;
                    } else {
                        ListViewCompat.isLocked = false;
                    }
                } else {
                    direction = SlideDirection.VERTICAL;
                    Rect holderRect = new Rect();
                    this.getLocalVisibleRect(holderRect);
                    // A move classed as vertical still drags the item when its local visible rect
                    // starts right of 0; otherwise the lock is cleared.
                    if (holderRect.left > 0) {
                        if (deltaX != 0) {
                            if (newScrollX < 0) {
                                newScrollX = 0;
                            } else if (newScrollX > buttonWidth) {
                                newScrollX = buttonWidth;
                            }
                            this.status = 1;
                            this.scrollTo(newScrollX, 0);
                            ListViewCompat.isLocked = true;
                        }
                    } else {
                        ListViewCompat.isLocked = false;
                    }

                }
                break;
            }
        }

        // Saved after every event, DOWN included, so the first MOVE delta is measured from the
        // touch-down point.
        lastX = x;
        lastY = y;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /*
    * 平滑滚动到指定位置
    * 展示或关闭滑动按钮
    * */
    private void smoothScrollTo(int destX, int destY) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        // Duration is 2 ms per pixel, so a 140 px snap from 100 to 240 lasts 280 ms. invalidate
        // triggers the draw that calls computeScroll.
        scroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Applies the Scroller's current offset each frame and posts another redraw until the
        // animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Maps msg.arg1 of 0 to status 0 and any other value to 2, then forwards it to the listener.
     */
    Handler slideHandler = new Handler() {

        public void handleMessage(Message msg) {
            int status = msg.arg1;
            if (slideListener != null) {
                slideListener.onSlide(SlideView.this, status == 0 ? 0 : 2);
            }
        }
    };
}
