/*
 * Adds a fixed gap, 8dp converted once to pixels, to the right and bottom of every item of a
 * RecyclerView grid; the left and top get none.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** An 8dp gap after each item of a row and below it. */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int gap;

    public GridItemDecoration(Activity activity) {
        // Density turns dp into pixels: at density 2.75 the gap is 8 × 2.75 = 22 px.
        gap = Math.round(8 * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, gap, gap);
    }
}
