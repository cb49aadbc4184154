/*
 * Binds a caller-owned list of Details.Parents to view_child_parent_item rows. Each row shows the
 * full name, relation, phone and e-mail, and passes a photo to AppController.setImageCircle. A
 * missing relation or e-mail shows "-" through isBlank, so those fields never appear empty.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

/** The child's parents on the read-only profile: photo, name, relation, mobile and e-mail. */
public class ViewChildParentsAdapter extends RecyclerView.Adapter<ViewChildParentsAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<Details.Parents> parentsList;

    public ViewChildParentsAdapter(Activity context, ArrayList<Details.Parents> parentsList) {
        this.context = context;
        this.parentsList = parentsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_child_parent_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Details.Parents parent = parentsList.get(position);
        // A null last name leaves just the first name; an empty last name still adds a trailing
        // space.
        holder.name.setText(parent.getFirstname() + (parent.getLastname() != null ? " " + parent.getLastname() : ""));
        holder.relation.setText(isBlank(parent.getRelation()) ? "-" : parent.getRelation());
        // The country code and number are joined by a space with no blank check, so a null part
        // appears as the text "null" through string concatenation.
        holder.mobile.setText(parent.getCountryCode() + " " + parent.getMobile());
        holder.email.setText(isBlank(parent.getEmail()) ? "-" : parent.getEmail());
        // Uses the same call as the staff grid, with the numbers 70 and 70 and the same drawable.
        AppController.getInstance().setImageCircle(parent.getProfilepic(), R.drawable.parent, holder.pic, 70, 70);
    }

    /**
     * Counts null, empty and whitespace-only strings, such as "  ", as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    public int getItemCount() {
        return parentsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name, relation, mobile, email;

        ViewHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.parent_pic);
            name = itemView.findViewById(R.id.parent_name);
            relation = itemView.findViewById(R.id.parent_relation);
            mobile = itemView.findViewById(R.id.parent_mobile);
            email = itemView.findViewById(R.id.parent_email);
        }
    }
}
