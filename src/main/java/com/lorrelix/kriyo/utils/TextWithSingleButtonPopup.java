/*
 * A dialog with no window title, built in onCreate from the message and listener that the
 * constructor stores. Its one button closes the dialog first and then calls the listener, if there
 * is one.
 */
package com.lorrelix.kriyo.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

/** A message with one button; the button closes the popup, then calls back. */
public class TextWithSingleButtonPopup extends Dialog {

    public interface btnClickListener {
        void onClickBtn();
    }

    private final String message;
    private final btnClickListener listener;

    public TextWithSingleButtonPopup(Context context, String message, btnClickListener listener) {
        super(context);
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, because the window feature must be requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_single_button);
        ((TextView) findViewById(R.id.popup_text)).setText(message);
        Button ok = findViewById(R.id.popup_btn);
        ok.setOnClickListener(v -> {
            // Dismissal happens before the callback, so the listener runs with the popup already
            // closed.
            dismissDilog();
            if (listener != null) listener.onClickBtn();
        });
    }

    public void dismissDilog() {
        // The isShowing check makes a second call, or a call on a dialog never shown, do nothing.
        if (isShowing()) dismiss();
    }
}
