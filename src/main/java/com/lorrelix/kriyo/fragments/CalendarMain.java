/*
 * Shows one calendar tab per program of the current child, sorted by name, or an empty-state
 * layout when there are none. onViewCreated restores the host activity's drawer, bottom navigation
 * and child selector. It then rebuilds the titles and pages from the stored child and selects
 * either the tab named by the "notiPrgm" argument or the first tab. While started, it listens on
 * the global event bus for NotifyEvent, which can set the program whose tab opens on the next view
 * build.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.MypagerAdapter;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.models.PagerItem;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.lorrelix.kriyo.utils.GlobalBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalendarMain extends Fragment {

    Shared sp;
    public SmartTabLayout viewPagerTab;
    public Map<Integer, String> map = new HashMap<>();
    /**
     * Program names in tab order. The list is created in onCreateView and cleared again in
     * onViewCreated before setDataInitial fills it.
     */
    public ArrayList<String> title ;
    MypagerAdapter mPagerAdapter;
    Details student;
    ArrayList<PagerItem> pagerItems = new ArrayList<>();
    private Boolean isEventTrigger = false;
    public ViewPager viewPager;
    TextView defaultText;
    private LinearLayout emptyContentLay;
    /**
     * Name of the program whose tab should open, set from the arguments or from a bus event. It is
     * cleared once its tab is selected, so later rebuilds open the first tab.
     */
    String notifyPrgm;
    boolean firstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        title = new ArrayList<>();
       View view = inflater.inflate(R.layout.homefragmentmain, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            notifyPrgm = bundle.getString("notiPrgm");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sp = new Shared();
        if (getActivity() != null) {
            student = sp.getCurrentChiled(getActivity());
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            ((MainActivity) getActivity()).unlockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.VISIBLE);

            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setText("");
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        }
        viewPager =  view.findViewById(R.id.viewpager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);

        defaultText =  view.findViewById(R.id.text_2);
        defaultText.setText("Your child is not yet assigned to any program. Contact school.");

        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        viewPagerTab =  view.findViewById(R.id.viewpagertab);
        title.clear();
        pagerItems.clear();
        setDataInitial();
        firstTime = false;
        // Pages are managed by the child fragment manager, so they belong to this fragment and not
        // to the activity.
        mPagerAdapter = new MypagerAdapter(getChildFragmentManager(), this.pagerItems);
        viewPager.setAdapter(mPagerAdapter);
        viewPagerTab.setViewPager(viewPager);

        mPagerAdapter.notifyDataSetChanged();

        if (pagerItems.size() > 0) {
            emptyContentLay.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            viewPagerTab.setVisibility(View.VISIBLE);
            if(notifyPrgm != null){
                // open the tab of the program named in the notification
                for (int i = 0; i < pagerItems.size(); i++) {
                    final PagerItem pagerItem = pagerItems.get(i);
                    // Titles are matched exactly, case included. If no tab matches, notifyPrgm is
                    // kept and the pager stays on the page it opened with.
                    if(pagerItem.getTitle().equals(notifyPrgm)) {
                        viewPager.setCurrentItem(i);
                        notifyPrgm = null;
                        break;
                    }
                }
            }
            else
                viewPager.setCurrentItem(0);
        }
        else{
            emptyContentLay.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            viewPagerTab.setVisibility(View.GONE);
        }
    }

    /**
     * Takes every program name except "untagged", sorts the names ignoring case and makes one page
     * per name, passing its index and the child. For example, programs "Music", "untagged", "art"
     * give tab "art" at index 0 and "Music" at index 1. With no stored child, title stays empty
     * and no pages are made.
     */
    private void setDataInitial() {

        if (student != null) {
            for (int i = 0; i < student.getPrograms().size(); i++) {

                if(!student.getPrograms().get(i).getProgramname().equals("untagged"))
                    title.add(student.getPrograms().get(i).getProgramname());
        }

        }

        if (!title.isEmpty()) {

            Collections.sort(title, (lhs, rhs) -> lhs.compareToIgnoreCase(rhs));

            for (int i = 0; i < title.size(); i++) {
                PagerItem item = new PagerItem(title.get(i),CalendersFragment.newInstance(i, title.get(i),student));
                pagerItems.add(item);

            }
        }

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * Runs on the main thread. Only events whose isDataChange is "All" are used, and their program
     * name is taken only when present; the tab switch itself happens on the next onViewCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyEvent notiFy) {
        if (notiFy.isDataChange.equals("All")) {
            isEventTrigger = true;
            if(notiFy.prgName != null)
                notifyPrgm = notiFy.prgName;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events arrive only while the fragment is started.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }



}
