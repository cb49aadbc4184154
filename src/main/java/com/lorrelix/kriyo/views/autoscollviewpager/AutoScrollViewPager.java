/*
 * Turns a ViewPager to the next page every three seconds on the main thread, wrapping to the first
 * page, between the host's onResume and onPause calls.
 */
package com.lorrelix.kriyo.views.autoscollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager that turns to the next page every few seconds, back to the first after the last, while resumed. */
public class AutoScrollViewPager extends ViewPager {

    private static final long INTERVAL = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                // With 3 pages, from item 2 the next item is (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            // Reposts itself even with one page or no adapter, so turning starts once pages are
            // added.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
        // Removing first keeps repeated onResume calls from running two loops.
        handler.removeCallbacks(next);
        handler.postDelayed(next, INTERVAL);
    }

    public void onPause() {
        handler.removeCallbacks(next);
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
