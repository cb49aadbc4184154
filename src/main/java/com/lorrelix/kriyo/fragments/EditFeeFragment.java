/*
 * Shows one bill passed in as "billDetails" and leads on to MarkAsPaidFragment. onCreate takes the
 * bill from the arguments. onViewCreated turns the host MainActivity into a portrait screen with a
 * locked drawer and no bottom navigation, child selector or notification icon, then fills the text
 * fields and wires the button. The button passes the same bill, plus its program name, to
 * MarkAsPaidFragment through MainActivity.replaceFragment.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.BillingAndPayment;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.shardpreferences.Shared;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One bill ("billDetails", a BillingAndPayment), opened from the bill list and from the feed: its
 * status, program, fee type, amount and due date, and the way on to MarkAsPaidFragment.
 */
public class EditFeeFragment extends Fragment {
    /**
     * Read once in onCreate; onViewCreated dereferences it on every field, so the "billDetails"
     * argument is required.
     */
    private BillingAndPayment billingAndPayment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            billingAndPayment = getArguments().getParcelable("billDetails");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_fee_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // The casts below require the host activity to be a MainActivity.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setText("Fee Details");
        }
        // The currency prefix comes from the child currently stored by Shared, not from the bill.
        // With currency "USD" the total reads "USD 1500"; with no child or no currency it reads
        // "1500".
        Details child = new Shared().getCurrentChiled(getActivity());
        // The due date set below must be epoch milliseconds as a decimal string. It is shown as
        // two-digit day, short English month and four-digit year.
        String currency = child != null && child.getSchoolcurrency() != null ? child.getSchoolcurrency() + " " : "";
        ((TextView) view.findViewById(R.id.tx_edit_fee_status)).setText(billingAndPayment.getPaymentStatus());
        ((TextView) view.findViewById(R.id.tx_edit_fee_child)).setText(billingAndPayment.getChildName());
        ((TextView) view.findViewById(R.id.tx_edit_fee_program)).setText(billingAndPayment.getProgramname());
        ((TextView) view.findViewById(R.id.tx_edit_fee_bill_id)).setText(billingAndPayment.getBillId());
        ((TextView) view.findViewById(R.id.tx_edit_fee_type)).setText(billingAndPayment.getFeeType());
        ((TextView) view.findViewById(R.id.tx_edit_fee_total)).setText(currency + billingAndPayment.getTotalAmount());
        ((TextView) view.findViewById(R.id.tx_edit_fee_due_date)).setText(new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(Long.parseLong(billingAndPayment.getDueDate()))));

        Button btnMarkAsPaid = view.findViewById(R.id.btn_mark_as_paid);
        // The label depends on the exact, case-sensitive status "Paid"; any other status, null
        // included, shows "MARK AS PAID". Both labels open the same fragment.
        btnMarkAsPaid.setText("Paid".equals(billingAndPayment.getPaymentStatus()) ? "PAYMENT DETAILS" : "MARK AS PAID");
        btnMarkAsPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkAsPaidFragment markAsPaidFragment = new MarkAsPaidFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("billDetails", billingAndPayment);
                // The program name goes again under its own key "programename", spelled as
                // MarkAsPaidFragment reads it.
                bundle.putString("programename", billingAndPayment.getProgramname());
                markAsPaidFragment.setArguments(bundle);
                // The click can come after the fragment is detached, so the activity is checked
                // first.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).replaceFragment(markAsPaidFragment);
                }
            }
        });
    }
}
