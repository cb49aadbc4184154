/*
 * Shows a list of payment tracker entries that the caller passes in the arguments bundle under the
 * key "list". onCreate copies that parcelable list into the fragment's own list, and onViewCreated
 * puts it in a vertical RecyclerView through PaymentDetailstrackAdapter. The fragment has to be
 * created with those arguments set, because onCreate reads them without a check.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.PaymentDetailstrackAdapter;
import com.lorrelix.kriyo.models.BillingAndPayment;

import java.util.ArrayList;

public class PaymentDetailsTrackerFragment extends Fragment {
    private RecyclerView paymentDetailsView;
    private PaymentDetailstrackAdapter paymentDetailstrackAdapter;
    private ArrayList<BillingAndPayment.PaymentsTracker> paymentsTrackers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The list is emptied before it is filled, so the entries appear once even if onCreate
        // runs again on this instance.
        paymentsTrackers.clear();
        ArrayList<BillingAndPayment.PaymentsTracker> paymentsTrackerArrayList = bundle.getParcelableArrayList("list");
        paymentsTrackers.addAll(paymentsTrackerArrayList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_details_tracker_lay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity)getActivity()).centerTitle.setText("Payment Details");
        }

        paymentDetailsView = view.findViewById(R.id.details_view);
        // The list is told that item changes never change its own size.
        paymentDetailsView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        paymentDetailsView.setLayoutManager(layoutManager);

        // The adapter gets the same list object this fragment filled, so the entries copied in
        // onCreate are what it shows.
        paymentDetailstrackAdapter =new PaymentDetailstrackAdapter(getActivity(),paymentsTrackers);
        paymentDetailsView.setAdapter(paymentDetailstrackAdapter);
        paymentDetailstrackAdapter.notifyDataSetChanged();

    }


}
