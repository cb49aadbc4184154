package com.lorrelix.kriyo.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The vertical layout manager of the calendar list, which jumps to the latest past event. */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, VERTICAL, false);
    }
}
