package com.lorrelix.kriyo.adapters;

import android.content.Context;

import java.util.ArrayList;

/**
 * Items as chips of which any number may be selected (a new note's programs); the selected ones
 * are marked, as NoteTypeSelAdapter marks its one. Taps are handled by the screen, which hands the
 * selection back through setSelectedData. The last argument is the kind of list; 0, the only one,
 * is a plain grid of chips.
 */
public class TagSelectionAdapter extends NoteTypeSelAdapter {

    public TagSelectionAdapter(Context context, ArrayList<String> itemsList, ArrayList<String> selectedList, int type) {
        super(context, itemsList, selectedList);
    }
}
