/*
 * Shows who liked a post, one text line per DiaryResponse. setData swaps in the caller's list by
 * reference and rebinds everything. Until setData is called the adapter shows an empty list
 * instead of failing on null.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.ActivityData;

import java.util.ArrayList;

/**
 * The parents who liked a diary post, each as "<child>'s <relation> <name>" in the parent's colour.
 */
public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {

    private Activity context;
    /**
     * Starts empty so getItemCount works before setData is called.
     */
    private ArrayList<ActivityData.DiaryResponse> likesList = new ArrayList<>();

    public void setData(Activity context, ArrayList<ActivityData.DiaryResponse> likesList) {
        this.context = context;
        this.likesList = likesList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.likes_item_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ActivityData.DiaryResponse like = likesList.get(position);
        // A missing child, relation or name falls back to "Child", "Parent" or an empty name; with
        // all three null the row reads "Child's Parent " with a trailing space.
        String childName = like.getChildName() != null ? like.getChildName() : "Child";
        String relation = like.getParentRelation() != null ? like.getParentRelation() : "Parent";
        String parentName = like.getParentName() != null ? like.getParentName() : "";
        holder.txPersonName.setText(childName + "'s " + relation + " " + parentName);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so colorcode
        // must be a colour string such as "#RRGGBB"; a null colorcode falls back to grey.
        holder.txPersonName.setTextColor(Color.parseColor(like.getColorcode() != null ? like.getColorcode() : "#555555"));
    }

    @Override
    public int getItemCount() {
        return likesList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txPersonName;

        ViewHolder(View itemView) {
            super(itemView);
            txPersonName = itemView.findViewById(R.id.person_name);
        }
    }
}
