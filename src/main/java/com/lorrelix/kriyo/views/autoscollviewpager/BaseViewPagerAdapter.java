/*
 * Backs a ViewPager with one inflated page per item in its list; items can only be appended,
 * through add. Each page is built in instantiateItem, where the subclass fills its image and
 * subtitle. A tap on a page reports its position and item to the listener, if one was given.
 */
package com.lorrelix.kriyo.views.autoscollviewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;
import java.util.List;

/** Pages of an image with a subtitle, one per item; the subclass loads each page's image and subtitle. */
public abstract class BaseViewPagerAdapter<T> extends PagerAdapter {

    public interface OnAutoViewPagerItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    private final Context context;
    private final OnAutoViewPagerItemClickListener<T> listener;
    /**
     * The adapter's own list: add copies items into it, and later changes to the caller's list do
     * not show.
     */
    private final List<T> items = new ArrayList<>();

    public BaseViewPagerAdapter(Context context, OnAutoViewPagerItemClickListener<T> listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void loadImage(ImageView imageView, int position, T item);

    public abstract void setSubTitle(TextView textView, int position, T item);

    /** Adds the items' pages after those shown. */
    public void add(List<T> list) {
        items.addAll(list);
        // Tells the pager the count has changed, so it can create pages for the new items.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.auto_scroll_page_item, container, false);
        T item = items.get(position);
        loadImage(page.findViewById(R.id.page_image), position, item);
        setSubTitle(page.findViewById(R.id.page_subtitle), position, item);
        // The lambda captures this page's position and item, so a tap reports them even after
        // later adds.
        page.setOnClickListener(v -> {
            // With a null listener a tap does nothing.
            if (listener != null) listener.onItemClick(position, item);
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
