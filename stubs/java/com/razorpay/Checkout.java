/*
 * Stand-in for Razorpay's Checkout, a billing service (the Razorpay SDK is not served here). It
 * reaches no payment service: open() hands the checkout to the gateway, and this stand-in's gateway
 * reports to the activity's PaymentResultListener that the payment was not completed
 * (PAYMENT_CANCELED). Only test code may put in a gateway that answers paid.
 */
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;

    /** Where a checkout goes and how it ends. */
    public interface Gateway {
        void checkout(JSONObject options, PaymentResultListener listener);
    }

    /** Every checkout ends unpaid. */
    public static Gateway gateway = (options, listener) -> listener.onPaymentError(PAYMENT_CANCELED,
            "{\"error\":{\"code\":\"BAD_REQUEST_ERROR\",\"description\":\"Payment processing cancelled by user\"}}");

    /** The merchant key; this stand-in takes no payments, so it needs none. */
    public void setKeyID(String keyId) {
    }

    /** Runs the checkout; the result reaches the activity's PaymentResultListener afterwards, on the main thread. */
    public void open(final Activity activity, final JSONObject options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity instanceof PaymentResultListener) gateway.checkout(options, (PaymentResultListener) activity);
        });
    }
}
