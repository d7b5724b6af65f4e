/*
 * Builds its two children in code in a horizontal row: the text field takes the width the button
 * leaves, and the button opens the field's suggestion list on click.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pribetro.tomatobrowser.R;

/**
 * The address and search box: an AutoCompleteTextView with a button beside it that drops the
 * suggestion list down.
 */
public class TomatoAutoCompleteTextView extends LinearLayout {

    private final AutoCompleteTextView textView;
    private final ImageButton downView;

    public TomatoAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        textView = new AutoCompleteTextView(context);
        textView.setSingleLine(true);
        // Threshold 1 starts suggesting after the first typed character.
        textView.setThreshold(1);
        addView(textView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        downView = new ImageButton(context);
        downView.setImageResource(R.drawable.history_new);
        downView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows whatever the field's adapter currently offers, without typing.
                textView.showDropDown();
            }
        });
        addView(downView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        // Callers that need more than the methods below reach the inner field here.
        return textView;
    }

    public void setAdapter(SuggestionAdapter adapter) {
        textView.setAdapter(adapter);
    }

    public Editable getText() {
        // The field's live Editable, so edits to it change the box.
        return textView.getText();
    }

    /**
     * The suggestion list drops below a title bar of this height.
     */
    public void setTitleHeight(int height) {
        // The offset is in pixels, counted from the field.
        textView.setDropDownVerticalOffset(height);
    }

    public void setShowDownView(boolean show) {
        // GONE frees the button's space, so the field spreads over the whole row.
        downView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
