/*
 * An ImageView that draws a rectangle outline over its image on every draw, in a color and stroke
 * width that can be set.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pribetro.tomatobrowser.R;

public class BoardImageView extends ImageView {
    // resolved from the color resource, since Paint expects a color value
    private int borderColor = getResources().getColor(R.color.lightgrey);
    /**
     * Stroke width in pixels.
     */
    private float borderWidth = 1.2F;

    public BoardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes a color value, not a resource id, and is used from the next onDraw.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = canvas.getClipBounds();
        // Pulls the bottom, right and left edges in by one pixel so the stroke is not clipped on
        // those sides; the top edge is left as is.
        rect.bottom -= 1;
        rect.right -= 1;
        rect.left += 1;

        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);

        canvas.drawRect(rect, paint);
    }
}
