package com.lorrelix.kriyo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;

public class TextUtils {

    /**
     * Draws the field in the light font the app uses for read-only values.
     */
    public static void textFontLight(Context context, EditText editText) {
        editText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
