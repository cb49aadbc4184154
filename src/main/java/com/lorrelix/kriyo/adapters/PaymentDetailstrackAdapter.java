/*
 * Shows a bill's payment entries from a caller-owned list of PaymentsTracker, inflating
 * payment_details_track_item for each row. Each bind writes the status and amount as given. It
 * then composes one multi-line details text from the mode, reference, date, payer and reason.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** A bill's payment history: one row per payment reported or recorded, with its status. */
public class PaymentDetailstrackAdapter extends RecyclerView.Adapter<PaymentDetailstrackAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<BillingAndPayment.PaymentsTracker> payments;

    public PaymentDetailstrackAdapter(Activity activity, ArrayList<BillingAndPayment.PaymentsTracker> payments) {
        this.activity = activity;
        this.payments = payments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.payment_details_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BillingAndPayment.PaymentsTracker payment = payments.get(position);
        holder.txStatus.setText(payment.getPaymentStatus());
        holder.txAmount.setText(payment.getPaid_Amount());
        // A null payment date becomes an empty string. Otherwise the value is parsed as epoch
        // milliseconds and formatted with a 12-hour clock and an AM/PM marker in the US locale.
        String date = payment.getPaymentDate() == null ? "" : new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US).format(new Date(Long.parseLong(payment.getPaymentDate())));
        // For example, mode "Cash" with an empty reference and no reason builds "Cash,
        // <date>\nPaid by <name> (<relation>)". A non-empty reference adds " #" and the number
        // after the mode, and a non-empty reason adds a third line, "Reason: ...". The comma and
        // the "Paid by" line always appear, even when the date is empty.
        holder.txDetails.setText(payment.getMode_Of_Payment() + (payment.getReferenceNumber() == null || payment.getReferenceNumber().isEmpty() ? "" : " #" + payment.getReferenceNumber())
                + ", " + date + "\nPaid by " + payment.getPaid_By_Name() + " (" + payment.getPaid_By_Relation() + ")"
                + (payment.getReason() == null || payment.getReason().isEmpty() ? "" : "\nReason: " + payment.getReason()));
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txStatus, txAmount, txDetails;

        ViewHolder(View view) {
            super(view);
            txStatus = view.findViewById(R.id.tx_track_status);
            txAmount = view.findViewById(R.id.tx_track_amount);
            txDetails = view.findViewById(R.id.tx_track_details);
        }
    }
}
