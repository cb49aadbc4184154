/*
 * Shows a message in a dialog with no window title: Update calls the listener and Later closes the
 * dialog. A forced update hides Later and makes the dialog non-cancelable, so back and outside
 * taps cannot close it either.
 */
package com.lorrelix.kriyo.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

/** Tells that a newer version is out; "Update" calls back, "Later" is offered only when the update is not forced. */
public class UpdatePopUp extends Dialog {

    public interface UpdateListener {
        void onUpdate();
    }

    private final UpdateListener listener;
    private final String message;
    private final boolean forceUpdate;

    public UpdatePopUp(Context context, UpdateListener listener, String message, boolean forceUpdate, boolean recommendUpdate) {
        super(context);
        this.listener = listener;
        this.message = message;
        this.forceUpdate = forceUpdate;
        // With forceUpdate true the back key and outside taps no longer close the dialog, leaving
        // Update as the only way on.
        setCancelable(!forceUpdate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_update);
        ((TextView) findViewById(R.id.update_text)).setText(message);
        // Update does not dismiss the dialog, so closing it is up to the listener.
        findViewById(R.id.update_btn).setOnClickListener(v -> listener.onUpdate());
        View later = findViewById(R.id.later_btn);
        // GONE rather than INVISIBLE, so a hidden Later takes up no room in the layout.
        later.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
        later.setOnClickListener(v -> dismissDilog());
    }

    public void dismissDilog() {
        if (isShowing()) dismiss();
    }
}
