/*
 * A two-mode text box: text first shows read-only in a TextView inside a ScrollView. A finger lift
 * on the scroll area or on the frame swaps it for a full-size EditText with focus and the cursor
 * at the end. Each setter applies the same text, color, size, typeface, spacing or padding to both
 * views, so the swap keeps the look. getText and getVisibleView read whichever view is showing,
 * and nothing in this class hides the EditText again.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AutoEditView extends FrameLayout {

    ScrollView scrollView;
    EditText editText;
    private Context context;
    private TextView textView;

    /**
     * Shared by the scroll view and the frame. Only ACTION_UP switches mode and is consumed; down
     * and move return false, so the ScrollView still scrolls the text during a drag.
     */
    private View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollView.setVisibility(GONE);
                editText.setVisibility(VISIBLE);
                editText.requestFocusFromTouch();
                // Places the cursor after the last character, e.g. at index 5 for "hello", instead
                // of at the start.
                editText.setSelection(editText.getText().length());
                return true;
            } else {
                return false;
            }
        }
    };

    public AutoEditView(Context context) {
        super(context);

        this.context = context;
        initViews(context);
    }

    public AutoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initViews(context);
    }

    public AutoEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        textView.setPadding(10, 10, 10, 10);
        // Each view fills the frame.
        LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textViewLayoutParams);

        editText = new EditText(context);
        editText.setGravity(Gravity.TOP);
        editText.setTextColor(Color.BLACK);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        editText.setPadding(10, 10, 10, 10);
        LayoutParams editTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(editTextParams);
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden, so only the read-only text shows until the first touch-up.
        editText.setVisibility(GONE);

        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.setScrollBarStyle(1);
        // The TextView is the ScrollView's single child, since a ScrollView holds only one.
        scrollView.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the scroll view, so the EditText is drawn on top whenever both are visible.
        addView(scrollView);
        addView(editText);

        scrollView.setOnTouchListener(touchListener);
        setOnTouchListener(touchListener);
    }

    /**
     * Sets both views so the text is there after a swap; edits made in the EditText are not copied
     * back to the TextView.
     */
    public void setText(String str) {
        textView.setText(str);
        editText.setText(str);
    }

    /**
     * Takes a color resource id, not a color value, and resolves it for each view.
     */
    public void setTextColors(int colorId) {
        textView.setTextColor(getResources().getColor(colorId));
        editText.setTextColor(getResources().getColor(colorId));
    }

    public void setTextSize(int textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Colors the ScrollView rather than the TextView, so the whole scroll area is filled behind
     * the read-only text.
     */
    public void setBackgroundColors(int colorId) {
        scrollView.setBackgroundColor(getResources().getColor(colorId));
        editText.setBackgroundColor(getResources().getColor(colorId));
    }

    public void setTypeface(Typeface type) {
        textView.setTypeface(type);
        editText.setTypeface(type);
    }

    /**
     * Adds spacePx pixels between lines with a multiplier of 1, which keeps the font's normal
     * spacing plus this extra amount.
     */
    public void setLineSpacing(int spacePx) {
        textView.setLineSpacing(spacePx, 1);
        editText.setLineSpacing(spacePx, 1);
    }

    /**
     * A one-argument overload: it pads both child views equally on all sides and leaves the
     * frame's own padding untouched.
     */
    public void setPadding(int padding) {
        textView.setPadding(padding, padding, padding, padding);
        editText.setPadding(padding, padding, padding, padding);
    }

    /**
     * Reads the EditText once it is showing, because edits exist only there; before that it
     * returns the TextView's copy.
     */
    public String getText() {
        if (editText.getVisibility() == VISIBLE) {
            return editText.getText().toString();
        } else {
            return textView.getText().toString();
        }
    }


    public TextView getVisibleView() {
        if (editText.getVisibility() == VISIBLE) {
            return editText;
        } else {
            return textView;
        }
    }


    /**
     * Swaps modes the same way a touch-up does, but without taking focus or moving the cursor.
     */
    public void showEditText() {
        editText.setVisibility(VISIBLE);
        scrollView.setVisibility(GONE);
    }
}
