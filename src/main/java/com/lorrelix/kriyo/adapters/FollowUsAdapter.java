/*
 * Lists the school's Followus entries by name, from a list held by reference. Each bound row gets
 * a click handler that starts an ACTION_VIEW intent on the entry's link, and any failure becomes a
 * toast instead of a crash.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.SchoolModel;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

/** The school's social accounts in a row; a tap opens the account's page. */
public class FollowUsAdapter extends RecyclerView.Adapter<FollowUsAdapter.ViewHolder> {

    /**
     * Holds an Activity, so startActivity needs no new-task flag.
     */
    private Activity context;
    private ArrayList<SchoolModel.Followus> followList;

    public FollowUsAdapter(Activity context, ArrayList<SchoolModel.Followus> followList) {
        this.context = context;
        this.followList = followList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_us_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SchoolModel.Followus account = followList.get(position);
        holder.name.setText(account.getName());
        holder.itemView.setOnClickListener(v -> {
            try {
                // The link is parsed as given, and the system's intent resolution picks the app
                // that opens it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(account.getLink())));
            } catch (Exception e) {
                // Catches any exception, such as no installed app handling the link, and only
                // shows a short message.
                AppController.getInstance().setToast("No activity found");
            }
        });
    }

    @Override
    public int getItemCount() {
        return followList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.follow_name);
        }
    }
}
