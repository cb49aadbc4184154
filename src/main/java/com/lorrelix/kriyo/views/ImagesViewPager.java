package com.lorrelix.kriyo.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager of the full-screen image viewer; its pages come from TouchImageAdapter. */
public class ImagesViewPager extends ViewPager {

    public ImagesViewPager(Context context) {
        super(context);
    }

    public ImagesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
