package com.lorrelix.kriyo.scollinglisners;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Pages a RecyclerView that sits inside a NestedScrollView. When the parent is scrolled to its
 * bottom and the last page asked for has arrived (the list grew), the next page number is handed
 * to onLoadMore, starting from page 2. onHide and onShow follow the scroll direction (down, up).
 */
public abstract class EndlessParentScrollListener implements NestedScrollView.OnScrollChangeListener {

    private static final int STARTING_PAGE = 1;

    private final LinearLayoutManager layoutManager;
    private int currentPage = STARTING_PAGE;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessParentScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY > oldScrollY) {
            onHide();
        } else if (scrollY < oldScrollY) {
            onShow();
        }
        int totalItemCount = layoutManager.getItemCount();
        // A smaller list means it was rebuilt from its first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = STARTING_PAGE;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        View content = v.getChildAt(v.getChildCount() - 1);
        boolean atBottom = content != null && scrollY >= content.getMeasuredHeight() - v.getMeasuredHeight();
        if (!loading && atBottom) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    /** Starts counting again from the first page, as after a refresh. */
    public void resetState() {
        currentPage = STARTING_PAGE;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onLoadMore(int page, int totalItemsCount);
}
