/*
 * Binds a caller-owned list of ProgramsModel.Staff to selected_person_item cells. Each cell shows
 * a staff member's first name and passes their photo to the shared AppController instance for the
 * cell's ImageView.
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
import com.lorrelix.kriyo.models.ProgramsModel;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

/** A program's staff in a grid: photo and first name each. */
public class SelectedPersonsAdapter extends RecyclerView.Adapter<SelectedPersonsAdapter.ViewHolder> {

    private Activity context;
    private ArrayList<ProgramsModel.Staff> staffList;

    public SelectedPersonsAdapter(Activity context, ArrayList<ProgramsModel.Staff> staffList) {
        this.context = context;
        this.staffList = staffList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.selected_person_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProgramsModel.Staff staff = staffList.get(position);
        holder.name.setText(staff.getFirstname());
        // Passes the photo value, R.drawable.parent and the numbers 60 and 60 to
        // AppController.setImageCircle for this cell's ImageView. It runs on every bind, so a
        // recycled cell is given the current staff member's photo.
        AppController.getInstance().setImageCircle(staff.getProfilepic(), R.drawable.parent, holder.pic, 60, 60);
    }

    @Override
    public int getItemCount() {
        return staffList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.person_pic);
            name = itemView.findViewById(R.id.person_name);
        }
    }
}
