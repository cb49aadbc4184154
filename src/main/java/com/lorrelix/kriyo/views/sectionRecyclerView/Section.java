package com.lorrelix.kriyo.views.sectionRecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of a SectionedRecyclerViewAdapter: a header row followed by
 * getContentItemsTotal() item rows. A section that reports 0 items shows only its header, which
 * is how callers collapse it.
 */
public abstract class Section {

    private final int itemResourceId;
    private final int headerResourceId;

    public Section(SectionParameters sectionParameters) {
        this.itemResourceId = sectionParameters.itemResourceId;
        this.headerResourceId = sectionParameters.headerResourceId;
    }

    final int getItemResourceId() {
        return itemResourceId;
    }

    final int getHeaderResourceId() {
        return headerResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * position is the index of the item within this section, starting at 0.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);
}
