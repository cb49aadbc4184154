package com.lorrelix.kriyo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.VerticalStepperForm;

import java.util.ArrayList;

/**
 * A route drawn as vertical steps: a numbered circle, the step's title and the content view the
 * form gives for it, whose times the form fills in through setTiming. Steps before the current one
 * are done (a tick on the dark colour), the current one is on the primary colour and later ones are
 * grey; "End" as the current step means every step is done. The child's own step is highlighted.
 * The bottom navigation is a bar of the steps done.
 */
public class VerticalStepperFormLayout extends LinearLayout {

    public VerticalStepperFormLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public VerticalStepperFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Removes every step, before the form is built again. */
    public void clear() {
        removeAllViews();
    }

    private void init(Builder b) {
        removeAllViews();
        int current = "End".equals(b.currentStep) ? b.titles.size() : b.titles.indexOf(b.currentStep);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < b.titles.size(); i++) {
            View step = inflater.inflate(R.layout.vertical_stepper_step, this, false);
            TextView number = step.findViewById(R.id.step_number);
            TextView title = step.findViewById(R.id.step_title);
            FrameLayout content = step.findViewById(R.id.step_content);

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            if (i < current) {
                circle.setColor(b.primaryDarkColor);
                number.setText("\u2713");
            } else {
                circle.setColor(i == current ? b.primaryColor : ContextCompat.getColor(getContext(), R.color.ash));
                number.setText(String.valueOf(i + 1));
            }
            number.setBackground(circle);

            title.setText(b.titles.get(i));
            if (i == current) title.setTypeface(null, Typeface.BOLD);
            if (b.titles.get(i).equals(b.childStep)) {
                step.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.step_highlight));
            }

            View stepContent = b.form.createStepContentView(i);
            content.addView(stepContent);
            b.form.setTiming(i, (LinearLayout) stepContent);
            addView(step);
        }
        if (b.displayBottomNavigation) {
            ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progress.setId(R.id.stepper_progress);
            progress.setMax(b.titles.size());
            progress.setProgress(Math.max(0, Math.min(current, b.titles.size())));
            addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public static class Builder {
        private final VerticalStepperFormLayout layout;
        private final ArrayList<String> titles;
        private final VerticalStepperForm form;
        private final String currentStep;
        private final String childStep;
        private int primaryColor;
        private int primaryDarkColor;
        private boolean displayBottomNavigation;

        private Builder(VerticalStepperFormLayout layout, ArrayList<String> titles, VerticalStepperForm form,
                        String currentStep, String childStep) {
            this.layout = layout;
            this.titles = titles;
            this.form = form;
            this.currentStep = currentStep;
            this.childStep = childStep;
        }

        /**
         * currentStep is the title of the step reached ("End" once all are), childStep the title of
         * the child's step. The steps draw in the layout's own context, and pickup and drop routes
         * are drawn alike, so host and routeType change nothing.
         */
        public static Builder newInstance(VerticalStepperFormLayout layout, ArrayList<String> titles, VerticalStepperForm form,
                                          Fragment host, String routeType, String currentStep, String childStep) {
            return new Builder(layout, titles, form, currentStep, childStep);
        }

        public Builder primaryColor(int color) {
            primaryColor = color;
            return this;
        }

        public Builder primaryDarkColor(int color) {
            primaryDarkColor = color;
            return this;
        }

        public Builder displayBottomNavigation(boolean display) {
            displayBottomNavigation = display;
            return this;
        }

        public void init() {
            layout.init(this);
        }
    }
}
