/*
 * Turns each Fee into one card: the program name plus a single multi-line text. The text lists the
 * fee lines, an optional discount and the total. Cards follow the order of the fees list, which is
 * kept by reference.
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
import com.lorrelix.kriyo.models.BillingAndPayment;
import com.lorrelix.kriyo.models.ChildDiscountModel;

import java.util.ArrayList;

/** The fee cards of the Billing tab's pager: one per program, with its fee lines, the child's discount and the total. */
public class ChildProgramFeeDetailsAdapter extends RecyclerView.Adapter<ChildProgramFeeDetailsAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<ChildDiscountModel.Fee> fees;

    public ChildProgramFeeDetailsAdapter(Activity activity, ArrayList<ChildDiscountModel.Fee> fees) {
        this.activity = activity;
        this.fees = fees;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.program_fee_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChildDiscountModel.Fee fee = fees.get(position);
        holder.txProgram.setText(fee.getProgramname());
        // With no fee lines, the card shows a notice instead, and the discount and total are left
        // out.
        if (fee.getFeeDetails() == null || fee.getFeeDetails().isEmpty()) {
            holder.txDetails.setText("No fee details added for this program yet");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (BillingAndPayment.FeeDetails line : fee.getFeeDetails()) {
            // One "tag: amount" line per fee, e.g. "Tuition: 500".
            text.append(line.getFeeTag()).append(": ").append(line.getFeeTag_amount()).append("\n");
        }
        // The discount line is left out only when it is null or exactly "0"; a text such as "0.00"
        // still shows.
        if (fee.getDiscount() != null && !fee.getDiscount().equals("0")) {
            text.append("Discount: ").append(fee.getDiscount()).append("\n");
        }
        // The total comes last, with no trailing newline, so the text ends on it.
        text.append("Total: ").append(fee.getTotalAmount());
        holder.txDetails.setText(text.toString());
    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txProgram, txDetails;

        ViewHolder(View view) {
            super(view);
            txProgram = view.findViewById(R.id.tx_fee_program);
            txDetails = view.findViewById(R.id.tx_fee_details);
        }
    }
}
