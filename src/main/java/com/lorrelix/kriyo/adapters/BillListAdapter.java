/*
 * Rows come from the bills list, and selected only decides their colour. A row is highlighted when
 * a bill with the same _id is in selected, so matching is by id, not by object. setData swaps in a
 * new selection and redraws every row. Both lists are kept by reference, so the owner's later
 * changes show after a notify call.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.BillingAndPayment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The child's bills, one row each: fee type, program, due date, amount and status; selected bills are highlighted. */
public class BillListAdapter extends RecyclerView.Adapter<BillListAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<BillingAndPayment> bills;
    private ArrayList<BillingAndPayment> selected;

    public BillListAdapter(Activity activity, ArrayList<BillingAndPayment> bills, ArrayList<BillingAndPayment> selected) {
        this.activity = activity;
        this.bills = bills;
        this.selected = selected;
    }

    /** The bills picked for a consolidated receipt. */
    public void setData(ArrayList<BillingAndPayment> selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.bill_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BillingAndPayment bill = bills.get(position);
        holder.txFeeType.setText(bill.getFeeType());
        // Program name, two spaces, then the bill id after "#".
        holder.txProgram.setText(bill.getProgramname() + "  #" + bill.getBillId());
        // The due date must be epoch milliseconds as a decimal string, or parseLong throws. It is
        // shown as day, short month and four-digit year, with US locale month names.
        holder.txDueDate.setText("Due " + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(Long.parseLong(bill.getDueDate()))));
        holder.txAmount.setText(bill.getTotalAmount());
        holder.txStatus.setText(bill.getPaymentStatus());
        boolean isSelected = false;
        // Linear scan of the selection for every bound row, stopping at the first id match.
        for (BillingAndPayment b : selected) {
            if (b.get_id().equals(bill.get_id())) {
                isSelected = true;
                break;
            }
        }
        // The colour is set in both cases, because a recycled row may still carry the previous
        // bill's highlight.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, isSelected ? R.color.selected_bill_color : R.color.white));
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txFeeType, txProgram, txDueDate, txAmount, txStatus;

        ViewHolder(View view) {
            super(view);
            txFeeType = view.findViewById(R.id.tx_bill_fee_type);
            txProgram = view.findViewById(R.id.tx_bill_program);
            txDueDate = view.findViewById(R.id.tx_bill_due_date);
            txAmount = view.findViewById(R.id.tx_bill_amount);
            txStatus = view.findViewById(R.id.tx_bill_status);
        }
    }
}
