package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * A list of options in a dialog, one text row each; the chosen one (none when null) is shown bold
 * and scrolled to. Taps are handled by the screen, through a touch listener on the list.
 */
public class FeeTypeListAdapter extends RecyclerView.Adapter<FeeTypeListAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<String> options;
    private final String selected;

    public FeeTypeListAdapter(Activity activity, ArrayList<String> options, String selected, RecyclerView recyclerView) {
        this.activity = activity;
        this.options = options;
        this.selected = selected;
        if (selected != null && options.contains(selected)) recyclerView.scrollToPosition(options.indexOf(selected));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.feetag_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String option = options.get(position);
        holder.txOption.setText(option);
        holder.txOption.setTypeface(null, option.equals(selected) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txOption;

        ViewHolder(View view) {
            super(view);
            txOption = view.findViewById(R.id.tag_text);
        }
    }
}
