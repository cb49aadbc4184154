/*
 * Shows children as rows of full name and school, from a list held by reference. Each bind sets a
 * click listener that sends that row's Details object to the ChildDtSelListener, so what choosing
 * a child does is left to the caller.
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
import com.lorrelix.kriyo.interfaces.ChildDtSelListener;
import com.lorrelix.kriyo.models.Details;

import java.util.ArrayList;

/** The children to switch to, each with its school; a tap hands the child to the listener. */
public class FavChildAdapter extends RecyclerView.Adapter<FavChildAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Details> childsList;
    private ChildDtSelListener listener;

    public FavChildAdapter(Context context, ArrayList<Details> childsList, ChildDtSelListener listener) {
        this.context = context;
        this.childsList = childsList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.fav_child_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Details child = childsList.get(position);
        // First and last name are joined by one space; by string concatenation a null part shows
        // as the text "null".
        holder.childName.setText(child.getFirstname() + " " + child.getLastname());
        holder.schoolName.setText(child.getSchoolname());
        // The lambda captures the Details bound here, so a tap reports this object even if the
        // list has changed and the row has not been rebound yet; each rebind replaces the
        // listener.
        holder.itemView.setOnClickListener(v -> listener.onChildSel(child));
    }

    @Override
    public int getItemCount() {
        return childsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView childName, schoolName;

        ViewHolder(View itemView) {
            super(itemView);
            childName = itemView.findViewById(R.id.child_name);
            schoolName = itemView.findViewById(R.id.school_name);
        }
    }
}
