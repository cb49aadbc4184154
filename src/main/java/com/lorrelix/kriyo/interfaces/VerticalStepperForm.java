package com.lorrelix.kriyo.interfaces;

import android.view.View;
import android.widget.LinearLayout;

/** The form behind a VerticalStepperFormLayout: it gives each step's content and fills in its times. */
public interface VerticalStepperForm {

    View createStepContentView(int stepNumber);

    void setTiming(int index, LinearLayout linearLayout);
}
