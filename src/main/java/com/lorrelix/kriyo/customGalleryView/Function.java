package com.lorrelix.kriyo.customGalleryView;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Unit conversions for the gallery grids.
 */
public class Function {

    /**
     * Converts a length in dp to pixels for the given context's screen density; 160 dpi is the
     * baseline where one dp is one pixel.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
