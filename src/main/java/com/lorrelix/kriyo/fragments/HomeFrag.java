/*
 * Builds the home screen as one tab per program of the current child, each tab backed by a
 * MainFragment. Program names come from the Details stored in Shared, with "untagged" dropped and
 * the rest sorted case-insensitively. When no programs remain, an empty-content message replaces
 * the pager. The tab to open can come from the "notiPrgm" argument or from a NotifyEvent received
 * on GlobalBus. The fragment is registered on the bus only between onStart and onStop.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

public class HomeFrag extends Fragment{

    public ArrayList<String> title = new ArrayList<>();
    public Map<Integer, String> map = new HashMap<>();
    public ViewPager viewPager;
    public SmartTabLayout viewPagerTab;
    private LinearLayout emptyContentLay;
    private Boolean isEventtrigger =false;
    MypagerAdapter mPagerAdapter;
    ArrayList<PagerItem> pagerItems = new ArrayList<>();
    Details userdata;
    Shared sp =new Shared();
    /**
     * Title of the program tab to open; it is cleared once a matching tab has been selected.
     */
    String notifyPrgrm ;
    boolean firstTime = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homefragmentmain, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only read here at creation; later targets come from onMessageEvent.
            notifyPrgrm = bundle.getString("notiPrgm");

        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            // Re-read on every view creation, so the tabs reflect whichever child Shared holds at
            // that moment.
            userdata = sp.getCurrentChiled(getActivity());
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).unlockDrawer();
            ((MainActivity)getActivity()).bnve.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).centerTitle.setText("");
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
        }




        TextView newMsg = view.findViewById(R.id.text_2);
        newMsg.setText("Your child is not yet assigned to any program. Contact school.");
        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(1);
        viewPagerTab = view.findViewById(R.id.viewpagertab);
        // Both lists are fields that outlive the view, so without clearing, a recreated view would
        // get duplicated tabs.
        title.clear();
        pagerItems.clear();
        setDataInitial();
        firstTime = false;
        mPagerAdapter = new MypagerAdapter(getChildFragmentManager(),pagerItems);
        viewPager.setAdapter(mPagerAdapter);
        viewPagerTab.setViewPager(viewPager);
        mPagerAdapter.notifyDataSetChanged();
        if (!pagerItems.isEmpty()){
            emptyContentLay.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            viewPagerTab.setVisibility(View.VISIBLE);
            // Matches by exact title. For sorted titles ["Art", "Math"] and target "Math", page 1
            // is selected and the target is cleared. If nothing matches, the target is kept and no
            // page is set explicitly.
            if (notifyPrgrm != null){
                for (int i = 0 ; i < pagerItems.size();i++){
                    if (pagerItems.get(i).getTitle().equals(notifyPrgrm)){
                        viewPager.setCurrentItem(i);
                        notifyPrgrm = null;
                        return;
                    }
                }
            }else{
                viewPager.setCurrentItem(0);
            }
        }else{
            emptyContentLay.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            viewPagerTab.setVisibility(View.GONE);
        }
    }

    private void setDataInitial(){
        if (userdata != null) {
            for (int k = 0; k < userdata.getPrograms().size(); k++) {
                // The comparison is case-sensitive, so only a program named exactly "untagged" is
                // skipped.
                if (!userdata.getPrograms().get(k).getProgramname().equals("untagged")) {
                    title.add(userdata.getPrograms().get(k).getProgramname());
                }
            }
        }
        if (!title.isEmpty()) {
            // Sorting ignores case, so ["math", "Art", "Zoo"] becomes ["Art", "math", "Zoo"]. Each
            // tab's index i passed to MainFragment is its sorted position.
            Collections.sort(title, (lhs, rhs) -> lhs.compareToIgnoreCase(rhs));
            for (int i = 0; i < title.size(); i++) {
                pagerItems.add(new PagerItem(title.get(i), MainFragment.newInstance(i, title.get(i))));
            }
        }
    }





    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyEvent event) {
        // Only "All" events are acted on; isDataChange must be non-null, or equals throws.
        if (event.isDataChange.equals("All")) {
            isEventtrigger = true;
            if (event.prgName != null){
                // Only the target name is stored; the tab switch happens in the next
                // onViewCreated.
                notifyPrgrm = event.prgName;
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events reach this fragment only
        // while it is started, and on the main thread.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

}
