/*
 * Shows help categories by name, from a list held by reference. A tap packs that row's HelpModel
 * into a Bundle, attaches it as arguments to a new QueriesFragment and asks MainActivity to swap
 * that fragment in.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.QueriesFragment;
import com.lorrelix.kriyo.models.HelpModel;

import java.util.ArrayList;

/** The help categories; a tap opens the category's questions in QueriesFragment. */
public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.ViewHolder> {

    private Context context;
    private ArrayList<HelpModel> helpList;

    public HelpListAdapter(Context context, ArrayList<HelpModel> helpList) {
        this.context = context;
        this.helpList = helpList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.help_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HelpModel help = helpList.get(position);
        holder.category.setText(help.getCategory());
        holder.itemView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Passed as a Parcelable under the key "help", so the receiving fragment must read it
            // with that same key.
            bundle.putParcelable("help", help);
            QueriesFragment queriesFragment = new QueriesFragment();
            // Arguments are set before the fragment is handed over. The context given to the
            // constructor must be a MainActivity, or the cast that follows throws
            // ClassCastException on a tap.
            queriesFragment.setArguments(bundle);
            ((MainActivity) context).replaceFragment(queriesFragment);
        });
    }

    @Override
    public int getItemCount() {
        return helpList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView category;

        ViewHolder(View itemView) {
            super(itemView);
            category = itemView.findViewById(R.id.category_text);
        }
    }
}
