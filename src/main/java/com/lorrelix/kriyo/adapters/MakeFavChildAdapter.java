/*
 * Lists children with a radio button that is checked only on the row whose id equals selSchID.
 * Both the row and its radio report the child to OnFavChildSelListener. The adapter never changes
 * selSchID on a tap, so the check moves across the rows only when setSelSchID stores a new id and
 * rebinds every row.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.OnFavChildSelListener;
import com.lorrelix.kriyo.models.Details;

import java.util.ArrayList;

/** The children with the favourite one checked; a tap hands the child to the listener. */
public class MakeFavChildAdapter extends RecyclerView.Adapter<MakeFavChildAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Details> childsList;
    /**
     * Compared with each child's id; if it is null, every radio stays unchecked.
     */
    private String selSchID;
    private OnFavChildSelListener listener;

    public MakeFavChildAdapter(Context context, ArrayList<Details> childsList, String selSchID, OnFavChildSelListener listener) {
        this.context = context;
        this.childsList = childsList;
        this.selSchID = selSchID;
        this.listener = listener;
    }

    /** Checks the row of this child id instead. */
    public void setSelSchID(String selSchID) {
        this.selSchID = selSchID;
        // Rebinds every row because both the previously checked row and the newly checked row must
        // be redrawn.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.make_fav_child_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Details child = childsList.get(position);
        holder.childName.setText(child.getFirstname() + " " + child.getLastname());
        holder.schoolName.setText(child.getSchoolname());
        // Set on every bind because recycled rows keep their last state; a child whose get_id()
        // returns null throws here.
        holder.favRadio.setChecked(child.get_id().equals(selSchID));
        holder.itemView.setOnClickListener(v -> listener.onFavSelected(child));
        // The radio gets the same handler as the row because a click on the radio does not reach
        // the row's listener. Tapping the radio also checks it straight away, before any rebind.
        holder.favRadio.setOnClickListener(v -> listener.onFavSelected(child));
    }

    @Override
    public int getItemCount() {
        return childsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView childName, schoolName;
        RadioButton favRadio;

        ViewHolder(View itemView) {
            super(itemView);
            childName = itemView.findViewById(R.id.child_name);
            schoolName = itemView.findViewById(R.id.school_name);
            favRadio = itemView.findViewById(R.id.fav_radio);
        }
    }
}
