package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * A dialog of sort (or group) options, one radio button each, with the current option checked.
 * Tapping an option closes the dialog and hands the option's string to SelectTag.
 */
public class InvoicesSortByOptionsDialog extends Dialog {

    /**
     * type is passed as 0 by every caller; no other kind of options is known.
     */
    public InvoicesSortByOptionsDialog(Activity activity, final ArrayList<String> options, String selected, int type, final SelectItemsDialog.SelectTag selectTag) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sort_by_options_dialog_lay);
        setCanceledOnTouchOutside(true);
        RadioGroup group = findViewById(R.id.sort_options_group);
        for (final String option : options) {
            RadioButton button = new RadioButton(activity);
            button.setText(option);
            group.addView(button);
            button.setChecked(option.equals(selected));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    selectTag.setTag(option);
                }
            });
        }
    }
}
