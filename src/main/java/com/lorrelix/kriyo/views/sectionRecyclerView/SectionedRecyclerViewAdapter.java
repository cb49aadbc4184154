/*
 * Turns its sections into one list of positions by walking them in order, each counting its header
 * plus its items. The same walk finds a position's view type and binds it. Each section gets a
 * pair of view types: an even one for its header and the next odd one for its items. Two maps find
 * the section from a view type and the header type from a section.
 */
package com.lorrelix.kriyo.views.sectionRecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shows several Sections in one RecyclerView, in the order they were added: each section's
 * header, then its items. Every section gets its own pair of view types, so the header and item
 * holders are always made by the section that binds them.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Section> sections = new ArrayList<>();
    private final Map<Integer, Section> sectionsByViewType = new HashMap<>();
    private final Map<Section, Integer> viewTypesBySection = new HashMap<>();
    /**
     * The next even view type to hand out. It is never reset, so sections added after
     * removeAllSections get types not used before.
     */
    private int nextViewType = 0;

    /**
     * Adds the section at the end and returns the tag it was given.
     */
    public String addSection(Section section) {
        // Example: the third section added gets 4 for its header and 5 for its items.
        int viewType = nextViewType;
        nextViewType += 2;
        sections.add(section);
        viewTypesBySection.put(section, viewType);
        sectionsByViewType.put(viewType, section);
        sectionsByViewType.put(viewType + 1, section);
        return UUID.randomUUID().toString();
    }

    public void removeAllSections() {
        sections.clear();
        viewTypesBySection.clear();
        sectionsByViewType.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Section section : sections) {
            int size = 1 + section.getContentItemsTotal();
            if (position < start + size) {
                int headerType = viewTypesBySection.get(section);
                // Example: sections of 2 and 0 items give position 0 type 0, positions 1 and 2
                // type 1, and position 3 type 2.
                return position == start ? headerType : headerType + 1;
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = sectionsByViewType.get(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Even types are headers and odd types are items, matching the pairs made in addSection.
        if (viewType % 2 == 0) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            int size = 1 + section.getContentItemsTotal();
            if (position < start + size) {
                if (position == start) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    // Converts to the item's index within its section: for a section starting at
                    // 0, position 2 binds item 1.
                    section.onBindItemViewHolder(holder, position - start - 1);
                }
                return;
            }
            start += size;
        }
    }
}
