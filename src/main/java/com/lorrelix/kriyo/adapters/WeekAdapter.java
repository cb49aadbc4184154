/*
 * Binds day-name strings to week_day_item labels and marks those found in the selected list. Each
 * bind shortens the day name and scans the whole selection. It then sets the view's selected state
 * and its text colour together, so a recycled label never keeps a previous day's look.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * The days of the week as short labels ("Sun" .. "Sat"), the program's working days marked. Days are
 * lowercase names ("monday"); the selected ones match in any case.
 */
public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> allDays;
    private ArrayList<String> selDays;

    public WeekAdapter(Context context, ArrayList<String> allDays, ArrayList<String> selDays) {
        this.context = context;
        this.allDays = allDays;
        this.selDays = selDays;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.week_day_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String day = allDays.get(position);
        // The day name needs at least three characters: "monday" becomes "M" + "on" = "Mon", while
        // a shorter name throws StringIndexOutOfBoundsException.
        holder.day.setText(day.substring(0, 1).toUpperCase() + day.substring(1, 3));
        boolean selected = false;
        // Each selected entry is trimmed and compared ignoring case, so " Monday" matches
        // "monday". The loop scans every entry rather than stopping at the first match.
        for (String sel : selDays) {
            if (sel.trim().equalsIgnoreCase(day)) selected = true;
        }
        holder.day.setSelected(selected);
        // Selected days get white text and all others black, with the colour resolved through
        // ContextCompat for the adapter's context.
        holder.day.setTextColor(ContextCompat.getColor(context, selected ? R.color.white : R.color.black));
    }

    @Override
    public int getItemCount() {
        return allDays.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView day;

        ViewHolder(View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.week_day);
        }
    }
}
