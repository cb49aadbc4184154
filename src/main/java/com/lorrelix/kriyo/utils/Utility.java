package com.lorrelix.kriyo.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utility {

    /**
     * The number of grid columns of columnWidthDp that fit the screen width once marginDp is
     * taken off it; at least 1.
     */
    public static int calculateNoOfColumns(Context context, int columnWidthDp, int marginDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) ((screenWidthDp - marginDp) / columnWidthDp));
    }
}
