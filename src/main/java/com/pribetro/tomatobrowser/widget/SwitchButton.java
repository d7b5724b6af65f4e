/*
 * Turns each change of the checked state into a fade in of the button image, stepped by
 * AnimationStepRunnable through UiPoster.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;

/**
 * A CheckBox drawn as a switch. A tap toggles it on the next frame; the new state's image then
 * fades in, one step per frame.
 */
public class SwitchButton extends CheckBox {

    /**
     * Alpha rises 51 per step, so a fade from 0 takes five steps: 51, 102, 153, 204, 255.
     */
    private static final int STEP = 51;

    boolean animating;
    private int alpha = 255;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            UiPoster.post(new ClickRunnable(this));
        }
        // Every touch is consumed; only a release on an enabled switch posts the click.
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // A change during a running fade does not restart it; the fade continues from its current
        // alpha.
        if (changed && !animating) {
            alpha = 0;
            animating = true;
            UiPoster.post(new AnimationStepRunnable(this));
        }
    }

    void animateStep() {
        alpha = Math.min(alpha + STEP, 255);
        Drawable button = getButtonDrawable();
        if (button != null) {
            button.setAlpha(alpha);
        }
        invalidate();
        if (alpha == 255) {
            animating = false;
        }
    }
}
