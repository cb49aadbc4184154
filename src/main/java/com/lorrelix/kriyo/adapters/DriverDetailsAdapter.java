/*
 * Shows one row per crew member from a list held by reference, so changes the caller makes to that
 * list appear only after a notify call. onCreateViewHolder inflates a row and caches its three
 * text views in ViewHolder, and onBindViewHolder fills them from the DriverDetails at that
 * position.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.RouteDataModel;

import java.util.ArrayList;

/** The staff on a bus: name, role and mobile number of each. */
public class DriverDetailsAdapter extends RecyclerView.Adapter<DriverDetailsAdapter.ViewHolder> {

    /**
     * Used only as the context for inflating rows.
     */
    private Activity activity;
    private ArrayList<RouteDataModel.DriverDetails> driversList;

    public DriverDetailsAdapter(Activity activity, ArrayList<RouteDataModel.DriverDetails> driversList) {
        this.activity = activity;
        this.driversList = driversList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so the parent's layout params apply but the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.driver_details_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RouteDataModel.DriverDetails driver = driversList.get(position);
        holder.name.setText(driver.getName());
        holder.designation.setText(driver.getDesignation());
        holder.mobile.setText(driver.getMobile());
    }

    @Override
    public int getItemCount() {
        // Read on every call, so the count follows the shared list; a null list throws here.
        return driversList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name, designation, mobile;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.driver_name);
            designation = itemView.findViewById(R.id.driver_designation);
            mobile = itemView.findViewById(R.id.driver_mobile);
        }
    }
}
