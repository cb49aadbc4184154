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
 * Items as chips of which any number may be selected (a new note's programs); the selected ones
 * are marked. Taps are handled by the screen, which hands the selection back through
 * setSelectedData. The last argument is the kind of list; 0, the only one, is a plain grid of
 * chips.
 */
public class TagSelectionAdapter extends RecyclerView.Adapter<TagSelectionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> itemsList;
    private ArrayList<String> selectedList;

    public TagSelectionAdapter(Context context, ArrayList<String> itemsList, ArrayList<String> selectedList, int type) {
        this.context = context;
        this.itemsList = itemsList;
        this.selectedList = selectedList;
    }

    public void setSelectedData(ArrayList<String> selectedList) {
        this.selectedList = selectedList;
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
        String item = itemsList.get(position);
        holder.tagName.setText(item);
        holder.tagName.setSelected(selectedList.contains(item));
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tagName;

        public ViewHolder(View itemView) {
            super(itemView);
            tagName = itemView.findViewById(R.id.tag_name);
        }
    }
}
