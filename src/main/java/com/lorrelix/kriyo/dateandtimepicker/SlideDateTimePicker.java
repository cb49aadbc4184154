/*
 * Collects a date and then a time of day from the user and reports them as one Date. Builder fills
 * in the settings of a single SlideDateTimePicker. show() hands that picker to a new
 * PickerDialogFragment, which reads initialDate, maxDate, indicatorColor and listener from it when
 * it creates and starts its dialog. Choosing a date opens a time dialog on the same Calendar.
 * Setting the time passes the combined value to listener.onDateTimeSet, and cancelling the date
 * dialog calls onDateTimeCancel.
 */
package com.lorrelix.kriyo.dateandtimepicker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and then a time, with the platform's date and time dialogs, and hands the result
 * to a SlideDateTimeListener. Built with SlideDateTimePicker.Builder.
 */
public class SlideDateTimePicker {
    /**
     * Tag the dialog fragment is added under in the FragmentManager.
     */
    private static final String TAG = "slideDateTimePicker";

    private final FragmentManager fragmentManager;
    /**
     * Receives the result or the cancel; when it is null, the choice is dropped silently.
     */
    private SlideDateTimeListener listener;
    /**
     * Starting value of both dialogs; null starts them at the current date and time.
     */
    private Date initialDate;
    /**
     * Latest day the date dialog allows; null leaves no upper limit.
     */
    private Date maxDate;
    /**
     * A colour resource id, not a colour; 0 leaves the dialog buttons in their default colour.
     */
    private int indicatorColor;

    /**
     * Private, so pickers are only made through Builder.
     */
    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show() {
        PickerDialogFragment dialog = new PickerDialogFragment();
        // The fragment gets the picker through a plain field, not through its arguments.
        dialog.picker = this;
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Every setter writes straight into the one picker made in the constructor and returns the
     * builder, so build() twice returns the same object.
     */
    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        /** The colour resource of the picker's buttons. */
        public Builder setIndicatorColor(int indicatorColor) {
            picker.indicatorColor = indicatorColor;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /** The date dialog; setting a date opens the time dialog, and setting the time reports both. */
    public static class PickerDialogFragment extends DialogFragment {
        /**
         * Set by show(); every use below checks it for null.
         */
        SlideDateTimePicker picker;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // One Calendar is shared by both listeners, so the chosen date carries into the time
            // step.
            final Calendar calendar = Calendar.getInstance();
            if (picker != null && picker.initialDate != null) calendar.setTime(picker.initialDate);
            DatePickerDialog dialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // set(year, month, day) keeps the hour and minute already held, so the time
                    // dialog opens at initialDate's time, or the current time. month is 0-based,
                    // as DatePicker gives it and Calendar expects.
                    calendar.set(year, month, dayOfMonth);
                    // The time dialog is shown directly rather than as a fragment; the final false
                    // selects 12-hour display.
                    new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timeView, int hourOfDay, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            // Zeroing seconds and milliseconds makes 9:30 come out as exactly
                            // 09:30:00.000, not carrying leftover seconds from initialDate or from
                            // now.
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            if (picker != null && picker.listener != null) picker.listener.onDateTimeSet(calendar.getTime());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // setMaxDate takes epoch milliseconds.
            if (picker != null && picker.maxDate != null) dialog.getDatePicker().setMaxDate(picker.maxDate.getTime());
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The colour is applied in onStart because an AlertDialog's buttons exist only once it
            // is shown. Only the date dialog's buttons are recoloured.
            if (picker != null && picker.indicatorColor != 0 && getDialog() instanceof AlertDialog) {
                int color = ContextCompat.getColor(requireContext(), picker.indicatorColor);
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            }
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            // Only the date dialog's cancel arrives here, since the time dialog is not managed by
            // this fragment.
            if (picker != null && picker.listener != null) picker.listener.onDateTimeCancel();
        }
    }
}
