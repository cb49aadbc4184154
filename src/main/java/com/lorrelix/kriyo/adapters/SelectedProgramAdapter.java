/*
 * Binds program name strings to selected_program_item chips without any click handling. The list
 * is held by reference, so changes show only after the adapter is notified.
 */
package com.lorrelix.kriyo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * Program names shown as read-only chips, in the order of the list given (callers sort it).
 */
public class SelectedProgramAdapter extends RecyclerView.Adapter<SelectedProgramAdapter.ViewHolder> {

    private ArrayList<String> programsList;

    public SelectedProgramAdapter(ArrayList<String> programsList) {
        this.programsList = programsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_program_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.programName.setText(programsList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called and a missing list
        // simply shows nothing.
        return programsList == null ? 0 : programsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView programName;

        public ViewHolder(View itemView) {
            super(itemView);
            programName = itemView.findViewById(R.id.program_name);
        }
    }
}
