/*
 * A single-line edit field whose start and end compound drawables act as buttons. The search icon
 * and the keyboard's search action both call onSearchClick; the clear icon empties the text and
 * calls onClerClick. A text watcher reruns updateIcons after every change, so the clear icon
 * appears only while there is text. onTouchEvent tests the x of each ACTION_UP against each icon's
 * zone at the padding edge and consumes taps that land in one.
 */
package com.lorrelix.kriyo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * A one-line search field with a search icon at the start and, while it holds text, a clear icon
 * at the end. The search icon and the keyboard's search key call onSearchClick; the clear icon
 * empties the field and calls onClerClick.
 */
public class SearchEditText extends AppCompatEditText {

    private OnSearchClickListener onSearchClickListener;
    private Drawable searchIcon;
    private Drawable clearIcon;

    public interface OnSearchClickListener {
        void onSearchClick(View view);

        void onClerClick();
    }

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A null listener stops the callbacks; the icons still work on the text.
     */
    public void setOnSearchClickListener(OnSearchClickListener onSearchClickListener) {
        this.onSearchClickListener = onSearchClickListener;
    }

    private void init() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_search);
        clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        // Run once here because the watcher is not yet added, so a field that already holds text
        // from its XML starts with the clear icon.
        updateIcons();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateIcons();
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (onSearchClickListener != null) {
                        onSearchClickListener.onSearchClick(SearchEditText.this);
                    }
                    // True marks the search action as handled even without a listener, so the
                    // default editor action does not run.
                    return true;
                }
                return false;
            }
        });
    }

    private void updateIcons() {
        // A null text is treated like empty text and shows no clear icon.
        Drawable end = getText() != null && getText().length() > 0 ? clearIcon : null;
        setCompoundDrawablesRelativeWithIntrinsicBounds(searchIcon, null, end, null);
    }

    /**
     * A tap that lands on an icon is taken by the icon, not by the text.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawablesRelative();
            // The relative slots follow the layout direction: in RTL the end icon (slot 2) sits on
            // the left and the start icon (slot 0) on the right, so the side tested flips.
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // The clear icon is tested first, so a tap that falls in both zones of a narrow field
            // clears the text.
            if (drawables[2] != null && isOnEdge(x, drawables[2], !rtl)) {
                // Emptying the text fires the watcher, which removes the clear icon.
                setText("");
                if (onSearchClickListener != null) {
                    onSearchClickListener.onClerClick();
                }
                // Consuming the up event keeps the text view from treating it as a tap on the
                // text.
                return true;
            }
            if (drawables[0] != null && isOnEdge(x, drawables[0], rtl)) {
                if (onSearchClickListener != null) {
                    onSearchClickListener.onSearchClick(this);
                }
                return true;
            }
        }
        // Every other event, including the down and move events of an icon tap, still gets the
        // normal EditText handling.
        return super.onTouchEvent(event);
    }

    private boolean isOnEdge(float x, Drawable icon, boolean right) {
        // The hit zone is the icon's bounds width plus the padding between the icon and the text.
        int width = icon.getBounds().width() + getCompoundDrawablePadding();
        if (right) {
            // For example, with a width of 600, right padding of 16 and an icon of 48 plus 8
            // padding, 600 − 16 − 56 = 528, so taps from x = 528 to the right edge count.
            return x >= getWidth() - getPaddingRight() - width;
        }
        // On the left side the zone runs from 0 up to paddingLeft plus the icon width, so the left
        // padding counts as part of the icon.
        return x <= getPaddingLeft() + width;
    }
}
