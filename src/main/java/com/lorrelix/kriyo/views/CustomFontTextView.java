/*
 * An AppCompatTextView that adds nothing of its own; its three constructors just pass their
 * arguments on, so code and layouts can create it.
 */
package com.lorrelix.kriyo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The TextView the app's layouts use for hint and empty-state messages.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    /**
     * The constructor used when a layout inflates the view with its XML attributes.
     */
    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
