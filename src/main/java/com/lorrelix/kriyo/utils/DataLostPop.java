/*
 * A two-button confirmation dialog. Cancel dismisses it. OK only calls the listener, and the
 * dialog stays open unless the listener closes it through dismissDilog.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lorrelix.kriyo.R;

/** Asks the parent to confirm a step that loses data: Cancel closes it, OK calls back. */
public class DataLostPop extends Dialog {

    public interface OnClick {
        void onClickOk();
    }

    private final OnClick listener;

    public DataLostPop(Activity activity, OnClick listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_data_lost);
        findViewById(R.id.popup_cancel).setOnClickListener(v -> dismissDilog());
        // The dialog is not dismissed here; closing it is left to the listener.
        findViewById(R.id.popup_ok).setOnClickListener(v -> listener.onClickOk());
    }

    /** Called once the popup shows. */
    public void setHeadeandMsg(String header, String msg) {
        ((TextView) findViewById(R.id.popup_header)).setText(header);
        ((TextView) findViewById(R.id.popup_msg)).setText(msg);
    }

    /**
     * Checks isShowing first, so a call when the dialog is already closed does nothing.
     */
    public void dismissDilog() {
        if (isShowing()) dismiss();
    }
}
