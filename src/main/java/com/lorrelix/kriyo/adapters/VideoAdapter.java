/*
 * Binds a caller-owned list of HelpVideoModel to video_item rows, setting only each row's title
 * text. The adapter attaches no listeners. The list is held by reference, so the adapter must be
 * notified when it changes.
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
import com.lorrelix.kriyo.models.HelpVideoModel;

import java.util.ArrayList;

/** The help videos by title; the screen handles the taps. */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private Context context;
    private ArrayList<HelpVideoModel> videoList;

    public VideoAdapter(Context context, ArrayList<HelpVideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the title is read from the model; no other field of HelpVideoModel reaches the row.
        holder.title.setText(videoList.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.video_title);
        }
    }
}
