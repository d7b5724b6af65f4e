package com.pribetro.tomatobrowser.sync;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 带有drawable点击效果的TouchListener
 *
 */
public abstract class DrawableTouchListener implements View.OnTouchListener {

    private int touchSlop = 1;
    Drawable leftDrawable;

    /**
     * Only the left compound drawable is kept, and it is read once here; a drawable set on the
     * view later is not seen.
     */
    public DrawableTouchListener(TextView v) {

        Drawable[] drawables = v.getCompoundDrawables();

        if (drawables != null) {
            if (drawables.length == 4) {
                leftDrawable = drawables[0];
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean isAction = false;

        // Only a down event can trigger the click; every other action returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            boolean onLeft = false;
            if (leftDrawable != null) {
                // 得到点击点 x , y 坐标
                int x = (int) event.getX();
                int y = (int) event.getY();

                Rect bounds = leftDrawable.getBounds();
                // The drawable is drawn after the left padding, in the view's own frame, as the
                // touch is. With touchSlop 1, the right and bottom limits reach 10 pixels past the
                // drawable and content edges, and the left and top limits shift by 1.
                onLeft = (x >= (bounds.left + v.getPaddingLeft() + touchSlop))
                        && (x <= (bounds.right + v.getPaddingLeft()) + touchSlop
                        * 10)
                        && (y >= v.getPaddingTop() - touchSlop)
                        && (y <= ((v.getHeight() - v.getPaddingBottom()) + touchSlop * 10));
            }

            if (onLeft) {
                isAction = onDrawableClick(event);
            }
        }

        return isAction;
    }

    public abstract boolean onDrawableClick(MotionEvent event);
}
