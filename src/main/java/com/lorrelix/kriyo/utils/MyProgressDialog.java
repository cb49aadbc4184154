/*
 * Keeps at most one modal progress dialog app-wide in a static field: show closes any dialog
 * already up and opens a new one, and dismiss closes it and clears the field.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/** The one "please wait" dialog shown while a request runs. */
public class MyProgressDialog {

    private static ProgressDialog dialog;

    public static void show(Context context, int messageRes) {
        // A null context or a finishing activity gets no dialog, and any dialog already showing
        // stays up.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageRes));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (RuntimeException ignored) {
                // its activity is gone
            }
            // Cleared even when dismiss threw, so the next show starts from nothing.
            dialog = null;
        }
    }
}
