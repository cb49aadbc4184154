/*
 * Shows one bill's details and lets a parent record an offline payment for the school to approve.
 * onCreate takes the bill from the fragment arguments and loads the current child and the user
 * profile from Shared. onViewCreated binds the views, fills them through setDataToView, and wires
 * the date picker, the mode-of-payment and paid-by choosers, and the save button. Save checks the
 * fields, then postData builds a JSON body, adds a new entry to the bill's update history and
 * sends it as a PUT through VolleyService. The reply comes back through notifySuccess or
 * notifyError under the tag "markaspaid".
 */
package com.lorrelix.kriyo.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.dateandtimepicker.SlideDateTimeListener;
import com.lorrelix.kriyo.dateandtimepicker.SlideDateTimePicker;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.BillingAndPayment;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.Prog;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.SelectItemsDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so the VolleyService created in postData can report the PUT result back to
 * this fragment.
 */
public class MarkAsPaidFragment extends Fragment implements IResult {

    private TextView txStatusVal, txChildNameVal, txPrgVal, txBillIDVal, txFeeTypeVal, txFeeDtHeader, txFeeTotalVal, txDueDateVal, txUpdatedDt;
    private LinearLayout feeBreakUpsLay, upadatedDtLay;
    private LinearLayout viewHistoryLay, viewTaxesLay;
    private TextInputEditText etModeOfPayment, etRefNo, etPaidBy, etDateOfPayment;
    private TextView txRefHeader, txModeOfPaymentHeader, txPaidByheader, txDateofPaymenTHeader;
    /**
     * Kept as fields so onDestroyView can dismiss a chooser that is still open when the view goes
     * away.
     */
    private SelectItemsDialog paidByOptionsDialog, modeOfPaymentDialog;
    /**
     * Holds one "First Last,Relation" entry per parent of the current child; the paid-by chooser
     * lists these and splits each on the comma.
     */
    ArrayList<String> parents = new ArrayList<>();
    private Button btnSave;
    public String programeName;
    BillingAndPayment billingAndPayment;
    /**
     * Holds the HTTP status of the last ServerError; 498 triggers a logout in notifyError.
     */
    int statuscode;
    UserProfile userProfile;
    Shared sp;
    /**
     * Holds an HTML font tag with a star in the secondary colour; initView builds it and appends
     * it to the required-field headers.
     */
    String stStarTextColoured;
    Details currentChild;
    /**
     * Starts true and setDataToView only ever sets it to false, when the bill has a non-zero tax
     * or pretax amount; it only decides whether the view-taxes link is shown.
     */
    private boolean isEdit = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bill arrives as a Parcelable under "billDetails"; setDataToView and postData read it
        // without a null check, so the fragment must be created with that argument.
        if (getArguments() != null) {
            billingAndPayment = getArguments().getParcelable("billDetails");
            programeName = getArguments().getString("programename");
        }
        sp = new Shared();
        // Both the child and the profile come from Shared; the child supplies the parent list and
        // currency, and the profile supplies the default payer and the updatedBy name.
        currentChild = sp.getCurrentChiled(getActivity());
        userProfile = sp.getuserProfile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.markaspaid_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adjusts the MainActivity chrome for this screen: locks the drawer and portrait mode,
        // hides the bottom navigation, child selector and notification icon, and sets the centred
        // title.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setText("Mark as Paid");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        // initView must run first because setDataToView writes into the views it looks up.
        initView(view);
        setDataToView();

        viewHistoryLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentDetailsTrackerFragment trackerFragment = new PaymentDetailsTrackerFragment();
                Bundle bundle = new Bundle();
                // The tracker list is passed on as it is, and the history screen replaces this
                // fragment through MainActivity.
                bundle.putParcelableArrayList("list", (ArrayList) billingAndPayment.getPaymentsTrackers());
                trackerFragment.setArguments(bundle);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).replaceFragment(trackerFragment);
                }
            }
        });
        viewTaxesLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTaxesFrag viewTaxesFrag = new ViewTaxesFrag();
                Bundle bundle = new Bundle();
                bundle.putParcelable("bill", billingAndPayment);
                viewTaxesFrag.setArguments(bundle);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).replaceFragment(viewTaxesFrag);
                }
            }
        });
        // Clearing first keeps the list from doubling when the view is created again for the same
        // fragment instance.
        parents.clear();
        for (Details.Parents parentItem : currentChild.getParents()) {
            // Builds "First,Relation", or "First Last,Relation" when a last name exists; the comma
            // is the separator the paid-by callback splits on.
            String parent = parentItem.getFirstname() + ((parentItem.getLastname() != null) ? " " + parentItem.getLastname() : "") + "," + parentItem.getRelation();
            parents.add(parent);
        }

        etDateOfPayment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP, so one tap opens one picker rather than one for each
                // touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SimpleDateFormat mFormatterDOC = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
                    Date maxDate = null;
                    Date iDate = null;
                    try {
                        // Formats now to whole minutes and parses it back, which drops seconds; at
                        // 10:15:42 the maximum becomes 10:15:00, matching the minute precision of
                        // the field.
                        maxDate = mFormatterDOC.parse(formatDate(System.currentTimeMillis(), "dd MMM yyyy hh:mm aa"));
                        // An empty field opens the picker at the current minute; otherwise it
                        // reopens at the date already entered.
                        if (etDateOfPayment.getText().toString().trim().length() != 0) {
                            iDate = mFormatterDOC.parse(etDateOfPayment.getText().toString().trim());
                        } else
                            iDate = maxDate;
                    } catch (ParseException e) {
                        // On a parse failure the picker is still built, with whichever of the two
                        // dates was set before the failure.
                        e.printStackTrace();
                    }
                    new SlideDateTimePicker.Builder(getFragmentManager())
                            .setListener(listener)
                            .setInitialDate(iDate)
                            .setMaxDate(maxDate)
                            .setIndicatorColor(R.color.color_secondary)
                            .build()
                            .show();
                }
                // Returning false leaves the touch to the field's normal handling as well.
                return false;
            }
        });
        etModeOfPayment.setOnClickListener(view1 -> {
            // The option list is rebuilt on every tap, and the dialog is created fresh each time.
            ArrayList<String> modeOfPaymentOptions = new ArrayList<>();
            modeOfPaymentOptions.add("Cash");
            modeOfPaymentOptions.add("Cheque");
            modeOfPaymentOptions.add("Credit Card");
            modeOfPaymentOptions.add("Debit Card");
            modeOfPaymentOptions.add("Netbanking");
            modeOfPaymentOptions.add("UPI");
            modeOfPaymentOptions.add("Mobile Wallets");
            modeOfPaymentDialog = new SelectItemsDialog(getActivity(), modeOfPaymentOptions, "paymentModeOptions", new SelectItemsDialog.SelectTag() {
                @Override
                public void setTag(Object objecttag) {
                    if (getActivity() != null) {
                        String modeOfPayment = (String) objecttag;
                        // A star marks the reference number as required for every mode except
                        // Cash; the save handler enforces the same rule.
                        if (!modeOfPayment.equals("Cash")) {
                            txRefHeader.setText("Reference #*                ");
                        } else {
                            txRefHeader.setText("Reference #                ");
                        }
                        etModeOfPayment.setTextColor(getActivity().getResources().getColor(R.color.black));
                        etModeOfPayment.setText(modeOfPayment);
                    }
                }
            });
            // Showing is skipped while the activity is finishing, so no dialog is opened on a
            // closing window.
            if (getActivity() != null && !getActivity().isFinishing()) {
                modeOfPaymentDialog.show();
                modeOfPaymentDialog.setTitle("Mode of payment");
            }
        });
        etPaidBy.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                paidByOptionsDialog = new SelectItemsDialog(getActivity(), parents, "paidByOptions", new SelectItemsDialog.SelectTag() {
                    @Override
                    public void setTag(Object objecttag) {
                        if (getActivity() != null) {
                            String parentDetails = (String) objecttag;
                            String[] parts = parentDetails.split(",");
                            // Turns "Alex Doe,Father" into "Alex Doe(Father)"; postData later
                            // splits this text back into a name and a relation.
                            etPaidBy.setText(parts[0] + "(" + parts[1] + ")");
                            etPaidBy.setTextColor(getActivity().getResources().getColor(R.color.black));
                        }
                    }
                });
                if (getActivity() != null && !getActivity().isFinishing()) {
                    paidByOptionsDialog.show();
                    paidByOptionsDialog.setTitle("Paid By");
                }
            }
        });
        // Checks run in order: mode of payment, then date, then a reference number unless the mode
        // is Cash; the paid-by check happens inside postData.
        btnSave.setOnClickListener(view1 -> {
            if (!etModeOfPayment.getText().toString().isEmpty()) {
                if (!etDateOfPayment.getText().toString().isEmpty()) {
                    if (!etModeOfPayment.getText().toString().equals("Cash")) {
                        if (etRefNo.getText().toString().trim().length() > 0) {
                            postData();
                        } else
                            AppController.getInstance().setToast("Enter Reference");
                    } else {
                        postData();
                    }
                } else
                    AppController.getInstance().setToast("Enter date of payment");
            } else
                AppController.getInstance().setToast("Enter mode of payment");
        });
    }

    private void setDataToView() {
        if (billingAndPayment.getUpdated() != null && billingAndPayment.getUpdated().size() > 0) {
            if (billingAndPayment.getUpdated().get(0).getUpdatedBy() != null && billingAndPayment.getUpdated().get(0).getUpdatedTime() != null) {
                // updatedBy is stored as first name and relation joined by "_", as postData writes
                // it; "Alex_Father" gives "Alex".
                String firstNameAlb = billingAndPayment.getUpdated().get(0).getUpdatedBy().split("_")[0];
                // The update time is read as milliseconds and shown as time then date.
                String txtLast = " at " + formatDate(Long.parseLong(billingAndPayment.getUpdated().get(0).getUpdatedTime()), "hh:mm aa, dd MMM yyyy");
                SpannableString stString = new SpannableString("Updated by " + firstNameAlb + txtLast);
                // "Updated by " is 11 characters, so with "Alex" the bold span covers 11 to 15 and
                // the plain tail runs from 15 to the end of the text.
                stString.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 11, 11 + firstNameAlb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stString.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 11 + firstNameAlb.length(), 11 + firstNameAlb.length() + txtLast.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txUpdatedDt.setText(stString);
                upadatedDtLay.setVisibility(View.VISIBLE);
            } else {
                upadatedDtLay.setVisibility(View.GONE);
            }
        } else {
            upadatedDtLay.setVisibility(View.GONE);
        }
        // Each known status gets a short label and its own background and text colours; any other
        // status leaves the label as the layout set it.
        switch (billingAndPayment.getPaymentStatus()) {
            case "Paid":
                txStatusVal.setText("Paid");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.pale_green_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.dark_green_color));
                break;
            case "Partly Paid":
                txStatusVal.setText("Partially");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.partially_pale_biscuit_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.partially_dark_biscuit_color));
                break;
            case "Due":
                txStatusVal.setText("Due");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.due_pale_red_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.due_dark_red_color));
                break;
            case "Subject to Clearance":
                txStatusVal.setText("Clearance");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.clearance_pale_blue_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.clearance_dark_blue_color));
                break;
            case "Pending for Approval":
                txStatusVal.setText("Pending");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.pending_pale_blue_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.pending_dark_blue_color));
                break;
            case "Rejected":
                txStatusVal.setText("Rejected");
                txStatusVal.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.rejected_pale_brinjal_color)));
                txStatusVal.setTextColor(getActivity().getResources().getColor(R.color.rejected_dark_brinjal_color));
                break;
        }
        txChildNameVal.setText(currentChild.getFirstname());
        txPrgVal.setText(billingAndPayment.getProgramname());
        txBillIDVal.setText(billingAndPayment.getBillId());
        // Shows the school's currency, taken from the current child, in brackets after the fee
        // header.
        txFeeDtHeader.setText(" (" + currentChild.getSchoolcurrency() + ")");
        txFeeTypeVal.setText(billingAndPayment.getFeeType());
        txFeeTotalVal.setText(billingAndPayment.getTotalAmount());
        // The due date is stored as a millisecond timestamp string and shown as a date only.
        txDueDateVal.setText(formatDate(Long.parseLong(billingAndPayment.getDueDate()), "dd MMM yyyy"));
        // The history link appears only when there is more than one tracker entry; INVISIBLE
        // rather than GONE keeps its space in the layout.
        if (billingAndPayment.getPaymentsTrackers() != null && billingAndPayment.getPaymentsTrackers().size() > 1) {
            viewHistoryLay.setVisibility(View.VISIBLE);
        } else {
            viewHistoryLay.setVisibility(View.INVISIBLE);
        }
        // Clearing before inflating keeps the fee rows from repeating if this method runs again.
        feeBreakUpsLay.removeAllViews();
        if (billingAndPayment.getFeeDetails() != null && billingAndPayment.getFeeDetails().size() > 0) {
            feeBreakUpsLay.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < billingAndPayment.getFeeDetails().size(); i++) {
                // One row is inflated per fee detail, showing its tag and amount, in list order.
                View view = inflater.inflate(R.layout.fee_breakup_item_lay, null);
                TextView txBreakUpType = view.findViewById(R.id.break_up_type_val);
                TextView txBreakUpAmt = view.findViewById(R.id.break_up_amt_val);
                final BillingAndPayment.FeeDetails feeDetails = billingAndPayment.getFeeDetails().get(i);
                txBreakUpType.setText(feeDetails.getFeeTag());
                txBreakUpAmt.setText(feeDetails.getFeeTag_amount());
                feeBreakUpsLay.addView(view);
            }
        } else
            feeBreakUpsLay.setVisibility(View.GONE);
        // A rejected bill is prefilled with the earlier submission in red so the user can correct
        // it, and the button reads RESEND; any other status starts with the current user as payer
        // and SEND.
        if (billingAndPayment.getPaymentStatus().equals("Rejected")) {
            if (billingAndPayment.getMode_Of_Payment() != null) {
                etDateOfPayment.setTextColor(getActivity().getResources().getColor(R.color.red));
                etPaidBy.setTextColor(getActivity().getResources().getColor(R.color.red));
                etRefNo.setTextColor(getActivity().getResources().getColor(R.color.red));
                etModeOfPayment.setTextColor(getActivity().getResources().getColor(R.color.red));
                // The payment date is read as seconds when the stored mode is contained in the
                // word "Razorpay", and as milliseconds otherwise.
                if ("Razorpay".contains(billingAndPayment.getMode_Of_Payment())) {
                    etDateOfPayment.setText(formatSecondsDate(Long.parseLong(billingAndPayment.getPaymentDate())));
                } else {
                    etDateOfPayment.setText(formatDate(Long.parseLong(billingAndPayment.getPaymentDate()), "dd MMM yyyy hh:mm aa"));
                }
                if (!billingAndPayment.getMode_Of_Payment().equals("Cash")) {
                    txRefHeader.setText("Reference #*                ");
                } else {
                    txRefHeader.setText("Reference #                ");
                }
                etModeOfPayment.setText(billingAndPayment.getMode_Of_Payment());
            }
            etPaidBy.setText(billingAndPayment.getPaid_By_Name() + " (" + billingAndPayment.getPaid_By_Relation() + ")");
            etRefNo.setText(billingAndPayment.getReferenceNumber());
            btnSave.setText("RESEND");
            // Editing the reference number turns it from red back to black; the other prefilled
            // fields turn black when a new value is picked for them.
            etRefNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    etRefNo.setTextColor(getActivity().getResources().getColor(R.color.black));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            btnSave.setText("SEND");
            // Defaults the payer to "First Last (Relation)" from the profile; note the space
            // before the bracket, which postData leaves at the end of the name.
            etPaidBy.setText(userProfile.getFirstname() + ((userProfile.getLastname() != null) ? " " + userProfile.getLastname() : "") + " (" + userProfile.getRelation() + ")");
        }
        // The link shows when either value is non-null and not "0"; for example tax "18" with a
        // null pretax amount sets isEdit to false and makes view taxes visible.
        if (!(billingAndPayment.getTax() == null || billingAndPayment.getTax().equals("0"))
                || !(billingAndPayment.getPretaxAmount() == null || billingAndPayment.getPretaxAmount().equals("0"))) {
            isEdit = false;

        }
        if (isEdit)
            viewTaxesLay.setVisibility(View.GONE);
        else {
            viewTaxesLay.setVisibility(View.VISIBLE);
        }
    }

    private void initView(View view) {
        upadatedDtLay = view.findViewById(R.id.update_details_lay);
        txUpdatedDt = view.findViewById(R.id.tx_updated_details);
        txStatusVal = view.findViewById(R.id.tx_status);
        txChildNameVal = view.findViewById(R.id.tx_child_name_val);
        txPrgVal = view.findViewById(R.id.tx_prg_val);
        txBillIDVal = view.findViewById(R.id.tx_bill_id_val);
        txFeeDtHeader = view.findViewById(R.id.tx_fee_currency_header);
        txFeeTypeVal = view.findViewById(R.id.tx_fee_type_header);
        txFeeTotalVal = view.findViewById(R.id.tx_fee_total_val);
        txDueDateVal = view.findViewById(R.id.tx_due_date_val);
        etModeOfPayment = view.findViewById(R.id.et_mode_of_payment);
        etRefNo = view.findViewById(R.id.et_ref_no);
        etPaidBy = view.findViewById(R.id.et_paid_by_val);
        etDateOfPayment = view.findViewById(R.id.et_date_of_pay_val);
        btnSave = view.findViewById(R.id.btn_save);
        feeBreakUpsLay = view.findViewById(R.id.fee_break_ups_lay);
        viewHistoryLay = view.findViewById(R.id.view_history_lay);
        txRefHeader = view.findViewById(R.id.tx_ref_no_header);
        txModeOfPaymentHeader = view.findViewById(R.id.tx_pay_mode_header);
        txPaidByheader = view.findViewById(R.id.tx_paid_by_header);
        txDateofPaymenTHeader = view.findViewById(R.id.tx_date_of_payment_header);
        viewTaxesLay = view.findViewById(R.id.view_taxes_lay);
        // Resolves the secondary colour to an int and writes it in hex, so the star in the headers
        // takes that colour through Html.fromHtml.
        int color = ContextCompat.getColor(getActivity(), R.color.color_secondary);
        String hexColor = "#" + Integer.toHexString(color);
        stStarTextColoured = "<font color='" + hexColor + "'>*</font>";
        txModeOfPaymentHeader.setText(Html.fromHtml("Mode of Payment" + stStarTextColoured));
        txPaidByheader.setText(Html.fromHtml("Paid by" + stStarTextColoured));
        txDateofPaymenTHeader.setText(Html.fromHtml("Date of Payment" + stStarTextColoured));
        // This header is replaced with "Reference #" or "Reference #*" once a mode of payment is
        // chosen or prefilled.
        txRefHeader.setText("Reference Number#");

    }

    private void postData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The payer is the only field checked here; the other checks run before postData is
            // called.
            if (!etPaidBy.getText().toString().isEmpty()) {
                String stName = etPaidBy.getText().toString();
                // "Alex Doe (Father)" becomes "Alex Doe ,Father" and splits into "Alex Doe " and
                // "Father"; the chooser's "Alex Doe(Father)" gives "Alex Doe" and "Father".
                String arName[] = stName.replace("(", ",").replace(")", "").split(",");
                // The date text is turned back into milliseconds with the same pattern the picker
                // writes; if parsing fails, the ParseException handler below ends the method and
                // nothing is sent.
                jsonObject.put("paymentDate", getDateTimeInMillis(etDateOfPayment.getText().toString()));
                jsonObject.put("ReferenceNumber", etRefNo.getText().toString());
                jsonObject.put("Paid_By_Name", arName[0]);
                jsonObject.put("Paid_By_Relation", arName[1]);
                // The amount sent is always the bill's full total, and the status is always set to
                // "Pending for Approval".
                jsonObject.put("Paid_Amount", billingAndPayment.getTotalAmount());
                jsonObject.put("Mode_Of_Payment", etModeOfPayment.getText().toString());
                jsonObject.put("paymentStatus", "Pending for Approval");

                JSONArray jsonArray = new JSONArray();
                // The existing history is copied first, so the body sent carries every earlier
                // entry plus the new one at the end.
                if (billingAndPayment.getUpdated() != null && !billingAndPayment.getUpdated().isEmpty()) {
                    for (Prog.Updated updated : billingAndPayment.getUpdated()) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("updatedBy", updated.getUpdatedBy());
                        jsonObject1.put("updatedTime", updated.getUpdatedTime());
                        jsonArray.put(jsonObject1);
                    }
                }
                JSONObject jsonObject1 = new JSONObject();
                // Writes updatedBy as first name and relation joined by "_", the form
                // setDataToView splits to show who updated the bill.
                jsonObject1.put("updatedBy", userProfile.getFirstname() + "_" + userProfile.getRelation());
                jsonObject1.put("updatedTime", new Date().getTime());
                jsonArray.put(jsonObject1);
                jsonObject.put("updated", jsonArray);
                // With no connection the activity shows its snackbar and nothing is sent.
                boolean connection_check = ((MainActivity) getActivity()).haveNetworkConnection();
                if (connection_check) {
                    // The progress dialog opened here is closed in notifySuccess, notifyError or
                    // onDestroyView.
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    String token = sp.getUserToken(getContext());
                    VolleyService mVolleyService = new VolleyService(MarkAsPaidFragment.this);
                    // Sends a PUT carrying the user token to the Mark_As_Paid_Edit endpoint for
                    // this child and bill; the "markaspaid" tag is what notifySuccess matches on.
                    mVolleyService.tokenBase(Request.Method.PUT, "https://api.service.example/Prod/api/Mark_As_Paid_Edit/" + billingAndPayment.getChildid() + "/" + billingAndPayment.get_id(), jsonObject, "markaspaid", token);
                } else {
                    ((MainActivity) getActivity()).showSnack();
                }


            } else
                AppController.getInstance().setToast("Enter Paid by");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a millisecond timestamp in the device's default time zone with the given pattern and
     * US month names.
     */
    private String formatDate(long dateInMillis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMillis);
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns local midnight of a "dd MM yyyy" date.
     */
    public long getStartOfDayInMillis(String date) throws ParseException {
        // The pattern uses a numeric month, the same form that StringToDat writes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MM yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(formatter.parse(date));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Parses the picker's "dd MMM yyyy hh:mm aa" text in local time; the result has whole-minute
     * precision because the pattern has no seconds.
     */
    public long getDateTimeInMillis(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(formatter.parse(date));
        return cal.getTimeInMillis();
    }

    /**
     * Converts "dd MMM yyyy" text to "dd MM yyyy", the form getStartOfDayInMillis reads, and
     * returns null when the text does not parse.
     */
    public String StringToDat(String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat output = new SimpleDateFormat("dd MM yyyy", Locale.US);
        Date parsedDate = null;
        try {
            parsedDate = formatter.parse(date);
            return output.format(parsedDate);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shared by the listener below for both formatting the picked date and parsing the current
     * time.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            // The picked date is formatted before validation so the same text is shown whenever
            // the date is accepted.
            String formattedDate = mFormatter.format(date);
            try {
                SimpleDateFormat sd = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
                // Now is cut to whole minutes, so a time picked in the current minute counts as
                // equal and is accepted, while any later minute is refused with a toast.
                Date now = mFormatter.parse(sd.format(new Date()));
                if (now.after(date)) {
                    etDateOfPayment.setText(formattedDate);
                } else if (now.before(date)) {
                    AppController.getInstance().setToast("Cannot select Future time");
                } else {
                    etDateOfPayment.setText(formattedDate);
                }

            } catch (Exception e) {

            }
        }


        @Override
        public void onDateTimeCancel() {
        }

    };


    /**
     * Only the "markaspaid" result is handled: it closes the progress dialog, confirms by toast
     * that the details went for the school's approval, and pops this screen.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("markaspaid")) {
            MyProgressDialog.dismiss();
            AppController.getInstance().setToast("Fee payment details you added for " + currentChild.getFirstname() + ((currentChild.getLastname() != null) ? " " + currentChild.getLastname() : "") + " are sent for school's approval");
            if (getActivity() != null) {
                ((MainActivity) getActivity()).safelyPopUpTransact("Mark as Paid");
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Any error closes the progress dialog; a network error shows the snackbar, and a server
        // error with status 498 starts the activity's logout call, while other errors show
        // nothing.
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            statuscode = error.networkResponse.statusCode;
            if (getActivity() != null) {
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(MarkAsPaidFragment.this);
                }
            }
        }
    }


    /**
     * Makes an EditText look and act like plain text: no cursor, focus, clicks or key input, a
     * transparent background and the default text colour.
     */
    public void editastextvie(EditText textView) {
        textView.setCursorVisible(false);
        textView.setLongClickable(false);
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setSelected(false);
        textView.setKeyListener(null);
        textView.setTextColor(getResources().getColor(R.color.defalttextview));
        textView.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reports this screen to Firebase Analytics as "Mark as paid" under the host
            // activity's class name on every resume.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            String shortBio = "Mark as paid";
            String screenName = getActivity().getClass().getSimpleName();
            firebaseAnalytics.setCurrentScreen(getActivity(),
                    shortBio,
                    screenName);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the progress dialog and any open chooser, so none stays attached after the view
        // is gone.
        MyProgressDialog.dismiss();
        if (paidByOptionsDialog != null && paidByOptionsDialog.isShowing()) {
            paidByOptionsDialog.dismiss();
        }
        if (modeOfPaymentDialog != null && modeOfPaymentDialog.isShowing()) {
            modeOfPaymentDialog.dismiss();
        }
    }

    // The given timestamp is in seconds.
    private String formatSecondsDate(long dateInSeconds) {
        // The seconds are multiplied by 1000 before formatting, so 90 seconds becomes 90000
        // milliseconds; the pattern matches the one the date picker writes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US);
        Date date = new Date(dateInSeconds * 1000);
        return sdf.format(date);
    }
}
