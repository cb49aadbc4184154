/*
 * Stand-in for Razorpay's Checkout, a billing service (the Razorpay SDK is not served here). No
 * payment can be made through it: open() reports to the activity's PaymentResultListener that the
 * payment was not completed (PAYMENT_CANCELED). Only test code may make one checkout end as paid,
 * through testOnlyPayNextCheckout(); the app never calls it.
 */
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;
    public static final int NETWORK_ERROR = 2;
    public static final int INVALID_OPTIONS = 3;

    /** The payment id the next checkout reports as paid; null: it ends unpaid. Set by tests only. */
    private static String testOnlyPaymentId;

    /** TEST ONLY: the next open() ends as paid, with the payment id returned here. Never called by the app. */
    public static synchronized String testOnlyPayNextCheckout() {
        testOnlyPaymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
        return testOnlyPaymentId;
    }

    private static synchronized String takePaymentId() {
        String id = testOnlyPaymentId;
        testOnlyPaymentId = null;
        return id;
    }

    /** The merchant key; this stand-in takes no payments, so it needs none. */
    public void setKeyID(String keyId) {
    }

    /** Runs the checkout; the result reaches the activity's PaymentResultListener afterwards, on the main thread. */
    public void open(final Activity activity, JSONObject options) {
        final String paymentId = takePaymentId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(activity instanceof PaymentResultListener)) return;
                PaymentResultListener listener = (PaymentResultListener) activity;
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(PAYMENT_CANCELED, "{\"error\":{\"code\":\"BAD_REQUEST_ERROR\",\"description\":\"Payment processing cancelled by user\"}}");
                }
            }
        });
    }
}
