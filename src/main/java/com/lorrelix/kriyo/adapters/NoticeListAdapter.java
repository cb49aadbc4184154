/*
 * Binds NoticeModel entries from a caller-owned list to notice_list_item rows, one row per entry
 * in list order. The list is held by reference, so the adapter must be notified after the list
 * changes. Each bind reads the title, details, a timestamp and the priority from the model. It
 * also attaches a click that builds a NoticeBoardFragment and hands it to
 * MainActivity.replaceFragment. The context must be a MainActivity, since both the title text and
 * the tap go through casts to it.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.NoticeBoardFragment;
import com.lorrelix.kriyo.models.NoticeModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The notices of one program, in the order of the list it is given. A row shows the title, the
 * start of the details, the latest time and the "Important" label; a tap opens NoticeBoardFragment
 * with the notice under "noticeModel".
 */
public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.MyViewHolder> {
    private Activity context;
    private ArrayList<NoticeModel> notices;
    private String programTitle;

    public NoticeListAdapter(Activity context, ArrayList<NoticeModel> notices, String programTitle) {
        this.context = context;
        this.notices = notices;
        this.programTitle = programTitle;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final NoticeModel noticeModel = notices.get(position);
        // The cast throws ClassCastException unless the adapter was built with a MainActivity;
        // captilizeFirstLetter shapes the title text that is shown.
        holder.title.setText(((MainActivity) context).captilizeFirstLetter(noticeModel.getTitle()));
        holder.details.setText(noticeModel.getDetails());
        // The list is sorted with each notice's newest update first; without updates the creation
        // time is shown.
        String time = noticeModel.getUpdated() != null && noticeModel.getUpdated().size() > 0
                ? noticeModel.getUpdated().get(0).getUpdatedTime() : noticeModel.getCreatedOn();
        // The chosen time must be a decimal count of epoch milliseconds, as Long.parseLong and
        // Date expect; it shows as day, short month and four-digit year, with US month names.
        holder.time.setText(new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(Long.parseLong(time))));
        // Only a priority of exactly "1" shows the label; any other value, null included, hides
        // it, and GONE frees its space. Setting it on every bind keeps a recycled row from showing
        // the previous notice's label.
        holder.label.setVisibility("1".equals(noticeModel.getPriority()) ? View.VISIBLE : View.GONE);
        // A new listener is set on each bind, so a recycled row opens the notice it currently
        // shows, captured in the final noticeModel.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("noticeModel", noticeModel);
                NoticeBoardFragment noticeBoardFragment = new NoticeBoardFragment();
                noticeBoardFragment.setArguments(bundle);
                ((MainActivity) context).replaceFragment(noticeBoardFragment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, details, time, label;

        public MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notice_title);
            details = itemView.findViewById(R.id.notice_details);
            time = itemView.findViewById(R.id.updated_time);
            label = itemView.findViewById(R.id.label_name);
        }
    }
}
