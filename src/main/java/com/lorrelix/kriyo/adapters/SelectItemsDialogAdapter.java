package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * One row of text per option, for the option dialogs and popups. Clicks are handled by the
 * caller. With the tag "paidByOptions" an option is "Name,Relation" and shows as
 * "Name (Relation)"; every other tag shows the option as it is.
 */
public class SelectItemsDialogAdapter extends RecyclerView.Adapter<SelectItemsDialogAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<String> items;
    private String tag;

    public SelectItemsDialogAdapter(Activity context, ArrayList<String> items, String tag) {
        this.context = context;
        this.items = items;
        this.tag = tag;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_items_item_lay, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item = items.get(position);
        if ("paidByOptions".equals(tag) && item.contains(",")) {
            String[] parts = item.split(",", 2);
            holder.itemText.setText(parts[0] + " (" + parts[1] + ")");
        } else {
            holder.itemText.setText(item);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView itemText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemText = itemView.findViewById(R.id.select_item_text);
        }
    }
}
