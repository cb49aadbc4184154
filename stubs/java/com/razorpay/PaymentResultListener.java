/*
 * Stand-in for Razorpay's checkout callback (the Razorpay SDK is not served here): the activity that
 * opens Checkout implements it and hears how the payment ended.
 */
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
