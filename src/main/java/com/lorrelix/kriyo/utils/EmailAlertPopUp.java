/*
 * A two-choice dialog in which each button calls one listener method; neither button closes the
 * dialog, so the listener calls dismissDilog when it is done.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.lorrelix.kriyo.R;

/** Asks whether to add the e-mail addresses some parents lack, or to save without them. */
public class EmailAlertPopUp extends Dialog {

    public interface OnOptionsClick {
        void addEmailClick();

        void proceedClick();
    }

    private final OnOptionsClick listener;

    public EmailAlertPopUp(Activity activity, OnOptionsClick listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_alert_popup);
        findViewById(R.id.btn_add_email).setOnClickListener(v -> listener.addEmailClick());
        // Like the other button, this leaves the dialog open.
        findViewById(R.id.btn_proceed).setOnClickListener(v -> listener.proceedClick());
    }

    /**
     * Checks isShowing first, so calling it twice does nothing the second time.
     */
    public void dismissDilog() {
        if (isShowing()) dismiss();
    }
}
