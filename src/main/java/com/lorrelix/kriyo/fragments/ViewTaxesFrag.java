/*
 * Shows the tax breakdown of one bill passed in the fragment arguments under "bill". It builds a
 * header row, a summary row for the whole bill, and then one row per fee detail, all inflated and
 * added to a container in code. The fee-detail rows are built before the summary's tax cell is
 * filled, because that cell depends on them. It shows the bill's tax when there is one; otherwise
 * it is blank if any row had a tax or pre-tax amount, and "-" if none did. The host must be a
 * MainActivity, whose title is set to "Tax Details".
 */
package com.lorrelix.kriyo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.BillingAndPayment;

public class ViewTaxesFrag extends Fragment {

    private LinearLayout taxDetailsLay;
    /**
     * Set only from the arguments in onCreate. initView reads it without a null check, so the
     * fragment has to be created with a "bill" parcelable.
     */
    private BillingAndPayment billingAndPayment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments!=null){

            billingAndPayment=arguments.getParcelable("bill");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.view_taxes_frag_lay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity()!=null){

            // Locks portrait, locks the drawer, hides the bottom navigation, child picker and
            // notification icon, and keeps the child image and title visible.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);

            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);

            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);

            ((MainActivity) getActivity()).centerTitle.setText("Tax Details");
        }

        initView(view);
    }

    @SuppressLint("InflateParams")
    private void initView(View view) {

        taxDetailsLay=view.findViewById(R.id.tx_details_lay);

        // Starts from an empty container so that only the rows added below appear.
        taxDetailsLay.removeAllViews();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated without a parent, which the SuppressLint annotation allows, and are
        // then attached with addView.
        View v = vi.inflate(R.layout.view_taxes_frag_header_item_lay, null);
        taxDetailsLay.addView(v);

        LayoutInflater firstItemInflter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View firstItemView = firstItemInflter.inflate(R.layout.view_taxes_frag_first_item_lay, null);
        TextView firstTag=firstItemView.findViewById(R.id.first_tag);
        TextView firstTax=firstItemView.findViewById(R.id.first_tax);
        TextView firstPreTax=firstItemView.findViewById(R.id.first_pre_tax);
        TextView firstTotal=firstItemView.findViewById(R.id.first_total);
        // The summary's tax cell is left unset here and filled after the loop.
        firstTag.setText(billingAndPayment.getFeeType());
        firstPreTax.setText(billingAndPayment.getPretaxAmount());
        firstTotal.setText(billingAndPayment.getTotalAmount());
        taxDetailsLay.addView(firstItemView);

        boolean isAnyItemAmntAdded=false;
        for (int i=0; i< billingAndPayment.getFeeDetails().size(); i++){

            BillingAndPayment.FeeDetails feeDetails= billingAndPayment.getFeeDetails().get(i);

            LayoutInflater itemInflter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = itemInflter.inflate(R.layout.view_taxes_frag_item_lay, null);
            TextView tag=itemView.findViewById(R.id.item_tag);
            TextView tax=itemView.findViewById(R.id.item_tax);
            TextView preTax=itemView.findViewById(R.id.item_pre_tax);
            TextView total=itemView.findViewById(R.id.item_total);
            tag.setText(feeDetails.getFeeTag());

            // Only null, empty or the exact string "0" count as no amount, and such cells show
            // "-"; "0.00" would still be shown as given. Any tax or pre-tax amount that is shown
            // marks the bill as having item amounts.
            if (feeDetails.getFeeTagTax()!=null&&!feeDetails.getFeeTagTax().isEmpty()&&!feeDetails.getFeeTagTax().equals("0")){

                tax.setText(feeDetails.getFeeTagTax());
                isAnyItemAmntAdded=true;

            }else{
                tax.setText("-");
            }

            if (feeDetails.getFeeTagPreTaxAmount()!=null&&!feeDetails.getFeeTagPreTaxAmount().isEmpty()&&!feeDetails.getFeeTagPreTaxAmount().equals("0")){

                preTax.setText(feeDetails.getFeeTagPreTaxAmount());
                isAnyItemAmntAdded=true;

            }else{

                preTax.setText("-");
            }

            total.setText(feeDetails.getFeeTag_amount());
            taxDetailsLay.addView(itemView);

        }


        // For example, a bill tax of "0" with one row showing tax "18" gives a blank summary cell,
        // while the same bill with no item amounts gives "-".
        if(isAnyItemAmntAdded){

            if (billingAndPayment.getTax()!=null&&!billingAndPayment.getTax().isEmpty()&&!billingAndPayment.getTax().equals("0")){

                firstTax.setText(billingAndPayment.getTax());

            }else{

                firstTax.setText("");

            }

        }else{

            if (billingAndPayment.getTax()!=null&&!billingAndPayment.getTax().isEmpty()&&!billingAndPayment.getTax().equals("0")){

                firstTax.setText(billingAndPayment.getTax());

            }else{

                firstTax.setText("-");
            }
        }


    }


}
