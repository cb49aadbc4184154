/*
 * Binds a caller-owned list of ClaimItemModel to refer_claim_item rows. Each school string is
 * split into a name line and an address line.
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
import com.lorrelix.kriyo.models.ClaimItemModel;

import java.util.ArrayList;

/** The schools whose coins wait to be claimed: name, then address; a tap (handled by the screen) reminds an admin. */
public class ReferAndEarnAdapter extends RecyclerView.Adapter<ReferAndEarnAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<ClaimItemModel> claims;

    public ReferAndEarnAdapter(Activity activity, ArrayList<ClaimItemModel> claims) {
        this.activity = activity;
        this.claims = claims;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.refer_claim_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String school = claims.get(position).getSchool();
        // Only the first comma splits the string: "Green Valley School, 12 Park Road, City" shows
        // "Green Valley School" and "12 Park Road, City", with the address trimmed of its leading
        // space. Without a comma, the whole string is the name and the address is empty.
        int comma = school.indexOf(',');
        holder.txSchool.setText(comma == -1 ? school : school.substring(0, comma));
        holder.txAddress.setText(comma == -1 ? "" : school.substring(comma + 1).trim());
    }

    @Override
    public int getItemCount() {
        return claims.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txSchool, txAddress;

        ViewHolder(View view) {
            super(view);
            txSchool = view.findViewById(R.id.tx_claim_school);
            txAddress = view.findViewById(R.id.tx_claim_address);
        }
    }
}
