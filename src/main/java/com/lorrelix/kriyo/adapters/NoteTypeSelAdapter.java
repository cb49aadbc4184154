/*
 * Shows each note type as a text chip whose selected state reflects whether it is in selectedList.
 * The screen owns the selection and passes a new list to setSelectedData, which stores the
 * reference and rebinds every chip.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * The school's note types as chips; the chosen one is marked. Taps are handled by the screen, which
 * keeps at most one type selected and hands it back through setSelectedData.
 */
public class NoteTypeSelAdapter extends RecyclerView.Adapter<NoteTypeSelAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> tagsList;
    /**
     * Held by reference and checked with contains, so an equal string counts as selected; it must
     * not be null when rows are bound.
     */
    private ArrayList<String> selectedList;

    public NoteTypeSelAdapter(Context context, ArrayList<String> tagsList, ArrayList<String> selectedList) {
        this.context = context;
        this.tagsList = tagsList;
        this.selectedList = selectedList;
    }

    public void setSelectedData(ArrayList<String> selectedList) {
        this.selectedList = selectedList;
        // Every chip is rebound because any of them may have gained or lost its mark.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tag_select_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String tag = tagsList.get(position);
        holder.tagName.setText(tag);
        // Set on every bind, to true or false, so a recycled chip loses any mark from an earlier
        // position.
        holder.tagName.setSelected(selectedList.contains(tag));
    }

    @Override
    public int getItemCount() {
        // One chip per entry, so duplicate tags give duplicate chips, and both are marked when
        // that tag is selected.
        return tagsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tagName;

        public ViewHolder(View itemView) {
            super(itemView);
            tagName = itemView.findViewById(R.id.tag_name);
        }
    }
}
