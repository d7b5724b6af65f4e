/*
 * A ListView that, after each layout pass, scrolls to a pending position if that row is not
 * already in view. It either jumps so the row sits a third of the list height from the top, or
 * animates there smoothly. The pending position is cleared by the first layout that sees it.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoScrollListView extends ListView {

    /**
     * -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    private boolean smoothScroll;

    public AutoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        if (pendingPosition != -1) {
            // 需要滚动
            int position = pendingPosition;
            pendingPosition = -1;

            // The +1 makes the first visible row count as not visible, so a target there is
            // scrolled as well.
            final int first = getFirstVisiblePosition() + 1;
            final int last = getLastVisiblePosition();

            if (position < first || position > last) {
                // 要滚动的项目不可见
                final int offset = (int) (getHeight() * 0.33f); // 在getHeight()*0.33f的地方显示
                if (!smoothScroll) { // 快速滚动
                    setSelectionFromTop(position, offset);
                    // Lays out again so the new selection takes effect in this same pass.
                    super.layoutChildren();
                } else { // 流畅滚动
                    // Before animating, the list jumps to within twice the visible row span of the
                    // target, so the smooth scroll stays short. E.g. with rows 40 to 50 visible,
                    // first is 41 and the count is 18; target 1 gives 19, which is below 41, so
                    // the list jumps to 19 and then animates to 1.
                    int offsetPositionCount = (last - first) * 2;
                    if (position < first) { // 向下滚动动
                        int beforePosition = position + offsetPositionCount;
                        if (beforePosition >= getCount()) {
                            beforePosition = getCount() - 1;
                        }
                        if (beforePosition < first) {
                            setSelection(beforePosition);
                            super.layoutChildren();
                        }
                    } else { // 向上滚动动
                        int afterPosition = position - offsetPositionCount;
                        if (afterPosition < 0) {
                            afterPosition = 0;
                        }
                        if (afterPosition > last) {
                            setSelection(afterPosition);
                            super.layoutChildren();
                        }
                    }
                    smoothScrollToPositionFromTop(position, offset);
                }
            } // 如果已经显示出来，就不进行滚动项目
        }
    }
}
