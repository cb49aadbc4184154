package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.EventModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The calendar of one program, in the order of the list it is given (grouped by day). The date is
 * shown on the first row of each day; a row shows the type's letter, the title and the times, or
 * "All Day". A tap hands the row's position and event to the listener.
 */
public class NewCalendarAdapter extends RecyclerView.Adapter<NewCalendarAdapter.MyViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int pos, EventModel event);
    }

    private Activity context;
    private OnItemClickListener listener;
    private ArrayList<EventModel> events = new ArrayList<>();

    public NewCalendarAdapter(Activity context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Shows a copy of the list: the fragment refills its lists in the background on a refresh. */
    public void setData(ArrayList<EventModel> events) {
        this.events = new ArrayList<>(events);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_calendar_item_lay, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        EventModel event = events.get(position);
        String day = format("dd MMM yyyy", event.getStarts());
        boolean firstOfDay = position == 0 || !day.equals(format("dd MMM yyyy", events.get(position - 1).getStarts()));
        holder.date.setText(day);
        holder.date.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
        holder.typeChar.setText(String.valueOf(event.getEventType().toUpperCase().charAt(0)));
        int color = event.getEventType().equals("Holidays") ? R.color.home_blue_color : R.color.color_secondary;
        holder.typeChar.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(color)));
        holder.title.setText(event.getEventTitle());
        if (event.isAllDay()) {
            holder.time.setText("All Day");
        } else {
            holder.time.setText(format("hh:mm aa", event.getStarts()) + " - " + format("hh:mm aa", event.getEnds()));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                listener.onItemClick(pos, pos == RecyclerView.NO_POSITION ? null : events.get(pos));
            }
        });
    }

    private static String format(String pattern, String millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(Long.parseLong(millis)));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView date, typeChar, title, time;

        public MyViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.event_date);
            typeChar = itemView.findViewById(R.id.item_type_char);
            title = itemView.findViewById(R.id.item_title);
            time = itemView.findViewById(R.id.item_time);
        }
    }
}
