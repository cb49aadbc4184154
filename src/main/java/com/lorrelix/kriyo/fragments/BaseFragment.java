package com.lorrelix.kriyo.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** The app's fragments' base: they reach their activity through getLifecycleActivity(). */
public class BaseFragment extends Fragment {

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
