/*
 * Holds a list of RewardsHistoryModel, empty until setData is called, and binds each entry to a
 * rewards_history_item row. setData replaces the list reference and calls notifyDataSetChanged, so
 * the rows redraw from the new list.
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
import com.lorrelix.kriyo.models.RewardsHistoryModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Rewards earned with the parent's referral code, one row each: school, coins, state and date. */
public class RewardsHistoryAdapter extends RecyclerView.Adapter<RewardsHistoryAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * Starts as an empty list so that getItemCount returns 0 before any data arrives, instead of
     * failing on null.
     */
    private ArrayList<RewardsHistoryModel> rewards = new ArrayList<>();

    public RewardsHistoryAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(ArrayList<RewardsHistoryModel> rewards) {
        this.rewards = rewards;
        // Redraws all rows, since the new list may differ from the old one in size and order.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.rewards_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RewardsHistoryModel reward = rewards.get(position);
        holder.txSchool.setText(reward.getSchool());
        // String concatenation turns, for example, 25 coins into the text "25 coins".
        holder.txCoins.setText(reward.getCoins() + " coins");
        holder.txStatus.setText(reward.getStatus());
        // A null creation time shows nothing. Otherwise it is parsed as epoch milliseconds and
        // shown as day, short month and year, with US month names.
        holder.txDate.setText(reward.getCreatedOn() == null ? "" : new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(Long.parseLong(reward.getCreatedOn()))));
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txSchool, txCoins, txStatus, txDate;

        ViewHolder(View view) {
            super(view);
            txSchool = view.findViewById(R.id.tx_reward_school);
            txCoins = view.findViewById(R.id.tx_reward_coins);
            txStatus = view.findViewById(R.id.tx_reward_status);
            txDate = view.findViewById(R.id.tx_reward_date);
        }
    }
}
