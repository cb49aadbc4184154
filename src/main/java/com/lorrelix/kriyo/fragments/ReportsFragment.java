/*
 * Placeholder screen. onViewCreated gives MainActivity's toolbar a plain "Reports" title, hides
 * the bottom, child and notification controls, and shows fixed coming-soon text. onResume reports
 * the screen to Firebase Analytics.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;

public class ReportsFragment extends Fragment {

    private TextView text;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reports_layout, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These toolbar changes are made on views owned by MainActivity, so they stay in effect
        // after this fragment leaves until another screen sets them again.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setText("Reports");
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
        }

        text = view.findViewById(R.id.default_text);
        // The text is fixed; no data is loaded for this screen.
        text.setText("Coming Soon....Stay Tuned!");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // This runs on every resume, not only on first creation, so returning to this screen
            // logs it again.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // The screen name is "Reports", and the screen class is the host activity's simple
            // class name, such as MainActivity.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "Reports",
                    getActivity().getClass().getSimpleName());
        }
    }
}
