/*
 * Serves a ViewPager's pages and tab titles straight from a PagerItem list, so the page count and
 * order follow that list.
 */
package com.lorrelix.kriyo.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorrelix.kriyo.models.PagerItem;

import java.util.List;

/** Pages of a tabbed screen, one fragment per PagerItem, titled for the tab strip. */
public class MypagerAdapter extends FragmentStatePagerAdapter {

    private final List<PagerItem> pagerItems;

    public MypagerAdapter(FragmentManager fm, List<PagerItem> pagerItems) {
        // With this behaviour only the page in view reaches the resumed state; the other pages
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pagerItems = pagerItems;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this only when it holds no live fragment for the
        // position, and it may destroy pages away from the current one after saving their state.
        return pagerItems.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return pagerItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pagerItems.get(position).getTitle();
    }
}
