/*
 * Shows whether the current child has web access and lets the parent pay for it. On view creation
 * it fetches a JSON array of price text. The "webSubscribe" reply picks an amount and currency by
 * the profile's country and shows or hides the pay controls by comparing the stored expiry with
 * the current time. With the terms box ticked, the pay button opens Razorpay Checkout. A success
 * passed to onPaymentSuccess posts a "capture" request, whose reply posts a "webAccessPay" record.
 * All three replies come back through notifySuccess or notifyError, keyed by the request-type
 * string.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.razorpay.Checkout;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAccessSubscriptionFrag extends Fragment implements IResult{

    private TextView hintText,jsonText;
    private ImageView hintImage;
    private LinearLayout checkLay;
    private CheckBox checkBox;
    private Button payBtn;
    /**
     * Child, profile and token are loaded once in onCreate from Shared and reused for the payment
     * record and for authorised requests.
     */
    private Details currentChild;
    private UserProfile userProfile;
    /**
     * amount and currency stay null until the "webSubscribe" reply assigns them; payment and the
     * pay-button label depend on that reply having arrived.
     */
    private String amount,token,currency;
    /**
     * The amount in smallest currency units, set in startPayment and reused by onPaymentSuccess,
     * so the capture request asks for the same sum Checkout charged.
     */
    private long amountToPay=0;
    /**
     * Set true once the payment record is accepted; nothing in this class reads it.
     */
    public  boolean isRefresh=false;


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shared shared = new Shared();
        currentChild = shared.getCurrentChiled(getActivity());
        userProfile = shared.getuserProfile(getActivity());
        token = shared.getUserToken(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.web_access_subscritption_lay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            // The title view is looked up inside the activity's toolbar and later set to "Web
            // Access".
            TextView title = ((MainActivity) getActivity()).toolbar.findViewById(R.id.center_title);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
            title.setText("Web Access");
        }

        initView(view);
        // The fetch starts as soon as the view exists. The pay button only works correctly after
        // its reply has set amount and currency.
        calGetDetailsApi();

        checkLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the checkbox, so the whole row acts as the
                // terms control.
                if(checkBox.isChecked()){
                    checkBox.setChecked(false);
                }else{
                    checkBox.setChecked(true);
                }
            }
        });

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment opens only while the terms box is ticked; otherwise a toast asks the
                // user to accept the terms.
                if(checkBox.isChecked()){
                    startPayment();
                }else{
                    AppController.getInstance().setToast("Accept the Terms of Service");
                }
            }
        });
    }

    private void startPayment() {
        Checkout checkout = new Checkout();
        checkout.setKeyID("YOUR_RAZORPAY_KEY_ID");
        try {
            // The price string is in whole units and is multiplied by 100 for Checkout, so "499"
            // becomes 49900. A non-integer such as "4.99" throws NumberFormatException, which the
            // catch below turns into an error toast.
            amountToPay = Long.parseLong(amount) * 100;
            JSONObject options = new JSONObject();
            options.put("name", "Payment to Kriyo App");
            // Any currency other than "INR" is sent as "USD".
            if (currency.equals("INR")) {
                options.put("currency", "INR");
            } else {
                options.put("currency", "USD");
            }
            options.put("amount", amountToPay);
            JSONObject preFill = new JSONObject();
            preFill.put("email", "");
            // The contact prefill joins the profile's country code and mobile number with no
            // separator.
            preFill.put("contact", userProfile.getCountryCode() + userProfile.getMobile());
            options.put("prefill", preFill);
            JSONObject theme = new JSONObject();
            theme.put("color", "#48CFAE");
            options.put("theme", theme);
            // Checkout shows its own payment screen. Its result is handled by onPaymentSuccess or
            // onPaymentError, which this class does not call itself.
            checkout.open(getActivity(), options);

        } catch (Exception e) {
            AppController.getInstance().setToast("Error in payment: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void calGetDetailsApi() {
        if (getActivity() != null) {
            // When offline, no dialog is shown and the activity shows its snackbar instead.
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(),R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(this);
                // Fetches a JSON array under the tag "webSubscribe", so notifySuccess receives it
                // as a JSONArray.
                mVolleyService.JsonArrayRequest(Request.Method.GET, "https://static.example/Help/ParentWebAppAccess.json", null, "webSubscribe", null);
            } else {
                ((MainActivity) getActivity()).showSnack();
            }
        }
    }

    private void initView(View view) {
        hintImage = view.findViewById(R.id.hint_icon);
        hintText = view.findViewById(R.id.hint_text);
        jsonText = view.findViewById(R.id.json_text);
        checkLay = view.findViewById(R.id.check_lay);
        checkBox = view.findViewById(R.id.checkBox);
        payBtn = view.findViewById(R.id.pay_btn);
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("webSubscribe")){
            MyProgressDialog.dismiss();
            JSONArray details = (JSONArray) response;
            try {
                // Expects element 0 to hold a "Paragraph" array of entries with country, content
                // and currency, and element 1 to hold the "Details" text.
                JSONObject paraObj = details.getJSONObject(0);
                String text = details.getJSONObject(1).getString("Details");
                jsonText.setText(text);
                JSONArray paraArray = paraObj.getJSONArray("Paragraph");
                // Defaults to "India"; only a profile with a known country other than India
                // switches to "International". A null profile or null country stays "India".
                String country = "India";
                if (userProfile != null && userProfile.getCountry() != null && !userProfile.getCountry().equals("India")) {
                    country = "International";
                }

                // The first entry whose country matches wins. If none match, amount and currency
                // keep their earlier values, which are null on first load.
                for (int i = 0; i < paraArray.length(); i++) {
                    if (paraArray.getJSONObject(i).getString("country").equals(country)) {
                        amount = paraArray.getJSONObject(i).getString("content");
                        currency = paraArray.getJSONObject(i).getString("currency");
                        break;
                    }
                }
                setData();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (requestType.equals("capture")){
            MyProgressDialog.dismiss();
            JSONObject jsonObj = (JSONObject) response;
            try {
                JSONObject details = jsonObj.getJSONObject("details");
                // The captured amount comes back in smallest units and integer division drops the
                // fraction, so 49900 gives 499 and 49950 also gives 499.
                long amountPaid = Long.parseLong(details.getString("amount")) / 100;
                // The payment date recorded is the device's current time, not a time taken from
                // the capture reply.
                long todayDate = Calendar.getInstance().getTimeInMillis();
                String method = details.getString("method");
                String rNumber = details.getString("id");
                String email = details.getString("email");

                // The record ties the payment to the current child and school and to the paying
                // parent's details, and marks it paid.
                JSONObject postData = new JSONObject();
                postData.put("schoolid", currentChild.getSchoolid());
                postData.put("childid", currentChild.get_id());
                postData.put("totalAmount", amountPaid);
                postData.put("ReferenceNumber", rNumber);
                postData.put("mobile", userProfile.getMobile());
                postData.put("countryCode", userProfile.getCountryCode());
                postData.put("Paid_By_Name", userProfile.getFirstname());
                postData.put("Paid_By_relation", userProfile.getRelation());
                postData.put("Mode_Of_Payment", "Razorpay_" + method);
                postData.put("paymentStatus", true);
                postData.put("paymentDate", todayDate);
                postData.put("channel", "KriyoParent-Android");
                postData.put("email", email);

                // This branch needs the fragment still attached, because the cast on getActivity
                // runs before any null check.
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(),R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.tokenBase(Request.Method.POST, "https://api.example/Prod/api/PayingFor_WebAccess",
                            postData, "webAccessPay",token);

                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showSnack();
                    } else {
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (requestType.equals("webAccessPay")){
            MyProgressDialog.dismiss();
            AppController.getInstance().setToast("You are now Subscribed to Web Access");
            hidePayDetails();
            // Only reached after the server accepts the record; the pay controls are hidden
            // without re-reading the child's expiry.
            isRefresh = true;
        }
    }

    private void setData() {
        // A null expiry means the child was never subscribed. An expiry in epoch milliseconds at
        // or after now counts as active, so an expiry equal to the current millisecond still hides
        // the pay controls. A past expiry shows them again.
        if (currentChild.getWebAccessExpiry() == null) {
            showPayDetails();
        } else if (Long.parseLong(currentChild.getWebAccessExpiry()) >= Calendar.getInstance().getTimeInMillis()) {
            hidePayDetails();
        } else {
            showPayDetails();
        }
    }

    private void showPayDetails() {
        if (getActivity() != null) {
            hintImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_cancel_red));
            hintText.setText(getContext().getResources().getString(R.string.not_subscribed_hint));
            hintText.setTextColor(getActivity().getResources().getColor(R.color.red));
            checkLay.setVisibility(View.VISIBLE);
            payBtn.setVisibility(View.VISIBLE);
            // "INR" labels the button with the rupee-amount string resource; any other currency
            // uses a dollar sign, for example "Pay $ 10".
            if (currency.equals("INR")) {
                payBtn.setText("Pay " + getContext().getResources().getString(R.string.amount_with_rupees) + " " + amount);
            } else {
                payBtn.setText("Pay $ " + amount);
            }
        }
    }

    private void hidePayDetails() {
        if (getActivity() != null) {
            hintImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.green_tick_mark));
            hintText.setText(getContext().getResources().getString(R.string.subscribed_hint));
            hintText.setTextColor(getContext().getResources().getColor(R.color.green));
            checkLay.setVisibility(View.GONE);
            payBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // The progress dialog is dismissed for every request type before the error is sorted.
        MyProgressDialog.dismiss();
        // For the initial price fetch only network errors are shown; other failures leave the
        // screen without price data and with no message.
        if (requestType.equals("webSubscribe")){
            if (error instanceof NetworkError) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                }
            }
        }else {
            // For the capture and record requests, a network error shows both the snackbar and a
            // toast; any other error shows a generic toast.
            if (error instanceof NetworkError) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                }
                AppController.getInstance().setToast("Network Error! Contact Admin");
            } else {
                AppController.getInstance().setToast("Error! Contact Admin");
            }
        }
    }

    /**
     * Receives the payment id from Checkout and appends it to the capture URL path. The "Payment
     * Successful" toast at the end is shown whatever happens to the capture request.
     */
    public void onPaymentSuccess(String s) {
        // The dialog is shown before the network check, so the offline and detached branches leave
        // it showing until something else dismisses it.
        MyProgressDialog.show(getActivity(),R.string.wait_message);
        JSONObject postData = new JSONObject();
        try {
            postData.put("amount", amountToPay);
            if (currency.equals("INR")) {
                postData.put("currency", "INR");
            } else {
                postData.put("currency", "USD");
            }
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.tokenBase(Request.Method.POST, "https://api.example/Prod/api/schoolBill_Capture/" + s,
                            postData, "capture",token);

                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showSnack();
                    } else {
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            } else {
                AppController.getInstance().setToast("Error! Contact Admin");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AppController.getInstance().setToast("Payment Successful");
        } catch (Exception e) {
        }
    }

    /**
     * Any code other than 0, 2 or 3 shows no message.
     */
    public void onPaymentError(int i) {
        try {
            // 2: network error, 3: invalid options, 0: cancelled by user
            if (2 == i) {
                AppController.getInstance().setToast("There was a network error");
            } else if (3 == i) {
                AppController.getInstance().setToast("Invalid options passed");
            } else if (i == 0) {
                AppController.getInstance().setToast("User cancelled the payment");
            }
        } catch (Exception e) {
        }
    }
}
