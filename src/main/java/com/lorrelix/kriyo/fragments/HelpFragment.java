/*
 * Hosts the Help screen as two swipeable tabs, "FAQ's" and "Videos", in a ViewPager with a
 * SmartTabLayout strip. Each time its view is created, it sets MainActivity's chrome for this
 * screen: the drawer is locked, the bottom navigation is hidden and the title reads "Help". It
 * then builds fresh child fragments for the pager.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.MypagerAdapter;
import com.lorrelix.kriyo.models.PagerItem;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpFragment extends Fragment{

    public ArrayList<String> title = new ArrayList<>();
    public Map<Integer, String> map = new HashMap<>();
    public ViewPager viewPager;
    public SmartTabLayout viewPagerTab;
    MypagerAdapter mPagerAdapter;
    ArrayList<PagerItem> pagerItems;
    Shared sp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homefragmentmain, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            // Orientation is left unspecified here; both tab fragments request portrait in their
            // own onViewCreated.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            // The title view is looked up inside the toolbar by id and then set to "Help".
            TextView centerTitle = (((MainActivity)getActivity()).toolbar).findViewById(R.id.center_title);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
            centerTitle.setText("Help");
        }
        sp = new Shared();
        viewPager = view.findViewById(R.id.viewpager);
        // With one offscreen page and only two tabs, both child fragments stay created while the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(1);
        viewPagerTab = view.findViewById(R.id.viewpagertab);
        pagerItems = new ArrayList<>();
        // New child instances are made on every view creation. Because the adapter uses
        // getChildFragmentManager, they are nested in this fragment's lifecycle.
        pagerItems.add(new PagerItem("FAQ's",HelpFaqFragment.newInstance()));
        pagerItems.add(new PagerItem("Videos",HelpVideoFragment.newInstance()));
        mPagerAdapter = new MypagerAdapter(getChildFragmentManager(),pagerItems);

        viewPager.setAdapter(mPagerAdapter);
        // Must follow setAdapter, since SmartTabLayout builds its tabs from the pager's adapter.
        viewPagerTab.setViewPager(viewPager);
        mPagerAdapter.notifyDataSetChanged();
    }



}
