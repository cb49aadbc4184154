package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.lorrelix.kriyo.R;

/**
 * A small menu that drops down from the view it is shown at. The caller gives it a layout with
 * initLayout, fills that layout through getLayout, then shows it; a tap outside closes it.
 */
public class CustomPopupWindow extends PopupWindow {

    private Activity activity;
    private View layout;

    public CustomPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void initLayout(int layoutRes) {
        layout = LayoutInflater.from(activity).inflate(layoutRes, null, false);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.shared_popup_background)));
        setElevation(8f);
    }

    public View getLayout() {
        return layout;
    }

    /**
     * Shows the popup below anchor, unless the activity is closing.
     */
    public void showPopupWindow(View anchor) {
        if (activity != null && !activity.isFinishing()) {
            showAsDropDown(anchor);
        }
    }
}
