package com.lorrelix.kriyo.dateandtimepicker;

import java.util.Date;

/** Hears the date and time picked in a SlideDateTimePicker, or that it was closed without one. */
public interface SlideDateTimeListener {
    void onDateTimeSet(Date date);

    void onDateTimeCancel();
}
