/*
 * Tests the app's billing screens under Robolectric against a backend whose JSON collections each
 * test seeds before login and reads back afterwards. openBills and openWebAccess log in and store
 * the activity in main, and openMarkAsPaid and pick read that field, so one of the first two must
 * run before either. The tests act through clicks, touches, pickers and dialogs, then compare
 * screen text with backend fields such as paymentStatus, paymentsTracker and webAccessExpiry.
 * settle is overridden to move the main looper's clock forward. The paid web access test swaps
 * Checkout.gateway for its own lambda and restores it in a finally block.
 */
package com.lorrelix.kriyo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.BillingAndPaymentFragment;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.razorpay.Checkout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Billing jobs: bills and fee cards, a bill's screen, mark as paid, taxes and payment history, web access. */
public class BillingTest extends AppTestBase {

    /**
     * Id of the seeded child record, matched on "_id" in the children collection when a test sets
     * or reads its webAccessExpiry, or checks a web access payment's childid.
     */
    private static final String AARAV = "5f3c1a9e2b7d4c0012a1d201";
    /**
     * Id of the bill shown in row 3 of the list, the only one that is Due at the start; the
     * mark-as-paid test reads its status and payment fields back from the backend.
     */
    private static final String DUE_BILL = "6a1b2c3d4e5f600012b10003";

    /**
     * Set by openBills or openWebAccess; openMarkAsPaid and the test bodies look up views through
     * it, so it is null until one of those has run.
     */
    private MainActivity main;

    @Override
    protected void settle() {
        // idleFor moves the looper's clock 500 ms ahead and runs every task due in that window, so
        // delayed posts fire as well as the tasks already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Logs in and opens the Billing tab; gives its bill list once the bills are shown (oldest due first). */
    private RecyclerView openBills() {
        // Each call logs in again, so main always points at the activity of the current test.
        main = login();
        ((BottomNavigationView) main.findViewById(R.id.bnve)).setSelectedItemId(R.id.tab_billing);
        settle();
        RecyclerView bills = main.findViewById(R.id.invoices_view);
        // Four rows is the seeded count; waiting for it keeps tests from reading an adapter that
        // is still empty. Later positions follow this order: 0 and 1 Paid, 2 Rejected, 3 Due.
        waitUntil(() -> bills.getAdapter().getItemCount() == 4);
        return bills;
    }

    /** Taps a bill in the list, then the bill screen's button, and gives the Mark as Paid screen. */
    private View openMarkAsPaid(RecyclerView bills, int position) {
        // A plain touch opens the bill's Fee Details screen, which holds btn_mark_as_paid.
        touch(bills, position, false);
        main.findViewById(R.id.btn_mark_as_paid).performClick();
        settle();
        assertEquals("Mark as Paid", main.centerTitle.getText().toString());
        // The root view of the save button is the whole window's tree, so callers can look up any
        // field of the form through it.
        return main.findViewById(R.id.btn_save).getRootView();
    }

    /** Taps an option of a SelectItemsDialog. */
    private void pick(Dialog dialog, String option) {
        // Only the rows that are laid out are searched; if none has matching text, nothing is
        // tapped and the method returns without failing.
        RecyclerView options = dialog.findViewById(R.id.select_items_view);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((TextView) options.getChildAt(i)).getText().toString().equals(option)) {
                // touch takes an adapter position, so the child's index is turned into its adapter
                // position first.
                touch(options, options.getChildAdapterPosition(options.getChildAt(i)), false);
                return;
            }
        }
    }

    @Test
    public void billsAndFeeCardsAndAConsolidatedReceipt() throws Exception {
        // Set before login so that both the list and the receipt load the decimal amount; the
        // receipt total below is 15000 + 1234.50 = 16234.50.
        backend.find("bills", "_id", "6a1b2c3d4e5f600012b10002").addProperty("totalAmount", "1234.50");
        RecyclerView bills = openBills();
        assertEquals("Sunny Meadows Preschool", text(bills.getRootView(), R.id.tx_school_name));
        assertEquals("Term 1 Fee", text(row(bills, 0), R.id.tx_bill_fee_type));
        assertEquals("Paid", text(row(bills, 1), R.id.tx_bill_status));
        assertEquals("Rejected", text(row(bills, 2), R.id.tx_bill_status));
        assertEquals("Due", text(row(bills, 3), R.id.tx_bill_status));

        // The fee cards load apart from the bill list, so their count is awaited on its own, and
        // the settle after it lets the pages lay out.
        ViewPager2 cards = main.findViewById(R.id.view_pager);
        waitUntil(() -> cards.getAdapter().getItemCount() == 2);
        settle();
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so the card view
        // is reached through that view's holder for position 0.
        RecyclerView pages = (RecyclerView) cards.getChildAt(0);
        View playgroup = pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Playgroup", text(playgroup, R.id.tx_fee_program));
        // The card's detail text is checked only for the discount line and for how it ends, so
        // other lines may change without breaking the test.
        assertTrue(text(playgroup, R.id.tx_fee_details).contains("Discount: 1500"));
        assertTrue(text(playgroup, R.id.tx_fee_details).endsWith("Total: 13500"));

        // A long touch (true) on the Due row brings up the popup checked next instead of selecting
        // the row.
        touch(bills, 3, true);
        assertEquals("Select PAID bills to download a consolidated fee receipt", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.popup_text));
        // The popup is dismissed so that the next getLatestDialog call returns the download
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // A long touch on row 0 starts the selection and a plain touch on row 1 adds to it; both
        // rows are Paid, so the receipt lists two bills.
        touch(bills, 0, true);
        touch(bills, 1, false);
        main.findViewById(R.id.img_download).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("DOWNLOAD", text(download.getWindow().getDecorView(), R.id.update));
        download.findViewById(R.id.update).performClick();
        // the app fetches the receipt with its token in a header, saves it to Downloads and hands a viewer the saved file
        Intent pdf = nextStarted(main);
        // The receipt is opened with a view intent whose data is a content URI of the saved file,
        // not a web address.
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content", pdf.getData().getScheme());
        // The login token from Shared must not show up anywhere in the intent's URI form.
        assertFalse(pdf.toUri(Intent.URI_INTENT_SCHEME).contains(new Shared().getUserToken(main)));
        // ISO_8859_1 maps each byte to exactly one char, so the binary parts of the PDF cannot
        // disturb the text searches.
        String text = new String(lastDownload(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // Each receipt line is drawn by the PDF text operator Tj, with fields joined by two
        // spaces, a bar and two more spaces.
        assertTrue(text, text.contains("(SMP-1001  |  Term 1 Fee  |  Rs. 15000  |  Paid  |  paid on 25 Jun 2024) Tj"));
        // The second bill's line is matched only up to "paid on ", so its payment date is not
        // pinned.
        assertTrue(text, text.contains("(SMP-1002  |  Term 2 Fee  |  Rs. 1234.50  |  Paid  |  paid on "));
        assertTrue(text, text.contains("(Total: Rs. 16234.50) Tj"));
    }

    @Test
    public void aBillOpensOnItsScreen() {
        RecyclerView bills = openBills();
        // Row 3 is the Due bill, and a plain touch opens its details without a mark-as-paid flow.
        touch(bills, 3, false);
        assertEquals("Fee Details", main.centerTitle.getText().toString());
        // The button's root view covers the whole screen, so every field can be read through it.
        View screen = main.findViewById(R.id.btn_mark_as_paid).getRootView();
        assertEquals("Due", text(screen, R.id.tx_edit_fee_status));
        assertEquals("Playgroup", text(screen, R.id.tx_edit_fee_program));
        assertEquals("SMP-1003", text(screen, R.id.tx_edit_fee_bill_id));
        assertEquals("Term 3 Fee", text(screen, R.id.tx_edit_fee_type));
        assertEquals("INR 13500", text(screen, R.id.tx_edit_fee_total));
        assertEquals("MARK AS PAID", text(screen, R.id.btn_mark_as_paid));
    }

    @Test
    public void markingABillAsPaidSendsItForApproval() throws Exception {
        RecyclerView bills = openBills();
        // Position 3 opens the Due bill, which starts with no payment mode or reference.
        View screen = openMarkAsPaid(bills, 3);
        assertEquals("Due", text(screen, R.id.tx_status));
        assertEquals("Aarav", text(screen, R.id.tx_child_name_val));
        assertEquals("Priya Sharma (Mother)", text(screen, R.id.et_paid_by_val));

        // Tapping the payment mode field opens a SelectItemsDialog whose options pick() searches
        // by text.
        screen.findViewById(R.id.et_mode_of_payment).performClick();
        settle();
        pick(ShadowDialog.getLatestDialog(), "Cheque");
        assertEquals("Cheque", text(screen, R.id.et_mode_of_payment));

        long t = SystemClock.uptimeMillis();
        // The date field reacts to a raw ACTION_UP touch at (1, 1), not to performClick, so the
        // test dispatches the event itself.
        screen.findViewById(R.id.et_date_of_pay_val).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 stands for December in the text asserted below.
        date.updateDate(2024, 11, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the date opens the time picker at once, so the latest dialog is now a
        // TimePickerDialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The field joins both pickers' values in a 12-hour form, so 10:30 becomes "10:30 AM".
        assertEquals("20 Dec 2024 10:30 AM", text(screen, R.id.et_date_of_pay_val));

        // Saving with no reference stops at the toast, and the backend status checked next stays
        // "Due", which shows no request went out.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter Reference", ShadowToast.getTextOfLatestToast());
        assertEquals("Due", backend.find("bills", "_id", DUE_BILL).get("paymentStatus").getAsString());

        ((EditText) screen.findViewById(R.id.et_ref_no)).setText("CHQ-1234");
        screen.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> "Fee payment details you added for Aarav Sharma are sent for school's approval".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject bill = backend.find("bills", "_id", DUE_BILL);
        assertEquals("Pending for Approval", bill.get("paymentStatus").getAsString());
        assertEquals("Cheque", bill.get("Mode_Of_Payment").getAsString());
        assertEquals("CHQ-1234", bill.get("ReferenceNumber").getAsString());
        assertEquals("Priya Sharma", bill.get("Paid_By_Name").getAsString().trim());
        // paymentDate is stored as epoch milliseconds; the expected value parses the shown text
        // with the same pattern in the default time zone, so both must use that zone to match.
        assertEquals(new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.US).parse("20 Dec 2024 10:30 AM").getTime(), bill.get("paymentDate").getAsLong());

        settle();
        // Back leads to the bill list, whose rows still show the old status until it reloads.
        main.onBackPressed();
        settle();
        BillingAndPaymentFragment tab = null;
        // The Billing tab fragment is looked up among all fragments the activity's manager holds;
        // if more than one matched, the last would be kept.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BillingAndPaymentFragment) tab = (BillingAndPaymentFragment) f;
        }
        assertNotNull(tab);
        // onRefresh is called directly, as a pull-to-refresh would call it, to make the list
        // reload from the backend.
        tab.onRefresh();
        RecyclerView shown = main.findViewById(R.id.invoices_view);
        // Row 3 is still the same bill after the reload, now showing the status written by the
        // save.
        waitUntil(() -> "Pending for Approval".equals(text(row(shown, 3), R.id.tx_bill_status)));
    }

    @Test
    public void aRejectedBillIsResentAsItWas() {
        RecyclerView bills = openBills();
        // Position 2 is the Rejected bill, whose form is filled in from the earlier attempt.
        View screen = openMarkAsPaid(bills, 2);
        assertEquals("Rejected", text(screen, R.id.tx_status));
        assertEquals("RESEND", text(screen, R.id.btn_save));
        assertEquals("Cheque", text(screen, R.id.et_mode_of_payment));
        assertEquals("CHQ-448812", text(screen, R.id.et_ref_no));
        assertEquals("Rahul Sharma (Father)", text(screen, R.id.et_paid_by_val));
        // No field is changed, so the resend sends the prefilled mode, reference and payer.
        screen.findViewById(R.id.btn_save).performClick();
        // the stand-in writes the bill's status before its tracker entry
        waitUntil(() -> backend.find("bills", "_id", "6a1b2c3d4e5f600012b10004").getAsJsonArray("paymentsTracker").size() == 2);
        assertEquals("Pending for Approval", backend.find("bills", "_id", "6a1b2c3d4e5f600012b10004").get("paymentStatus").getAsString());
    }

    @Test
    public void taxesAndPaymentHistoryOfABill() {
        RecyclerView bills = openBills();
        // Position 0 is a Paid bill, which has both tax details and payment history.
        View screen = openMarkAsPaid(bills, 0);
        assertEquals("Paid", text(screen, R.id.tx_status));
        // Only the start is checked, since the time after "at " is not fixed.
        assertTrue(text(screen, R.id.tx_updated_details).startsWith("Updated by Priya at "));

        screen.findViewById(R.id.view_taxes_lay).performClick();
        settle();
        assertEquals("Tax Details", main.centerTitle.getText().toString());
        LinearLayout taxes = main.findViewById(R.id.tx_details_lay);
        // The tax layout holds four rows, with the tax figures in rows 1 and 3.
        assertEquals(4, taxes.getChildCount());
        // Tax plus pre-tax amount makes the bill's total: 2288 + 12712 = 15000.
        assertEquals("2288", text(taxes.getChildAt(1), R.id.first_tax));
        assertEquals("12712", text(taxes.getChildAt(1), R.id.first_pre_tax));
        assertEquals("Activity kit", text(taxes.getChildAt(3), R.id.item_tag));
        assertEquals("458", text(taxes.getChildAt(3), R.id.item_tax));

        // Back returns from Tax Details to the bill screen, where the history row sits.
        main.onBackPressed();
        settle();
        main.findViewById(R.id.view_history_lay).performClick();
        settle();
        assertEquals("Payment Details", main.centerTitle.getText().toString());
        RecyclerView history = main.findViewById(R.id.details_view);
        // Two entries for this bill: the rejected attempt first, then the payment that was
        // accepted.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Rejected", text(row(history, 0), R.id.tx_track_status));
        assertTrue(text(row(history, 0), R.id.tx_track_details).contains("Reason: Cheque returned unpaid"));
        assertEquals("Paid", text(row(history, 1), R.id.tx_track_status));
    }

    /** Opens Web Access from the drawer for a child whose web access has run out. */
    private View openWebAccess() {
        // The expiry is set before login so that the app loads a child whose web access has run
        // out, and the pay button is offered.
        backend.find("children", "_id", AARAV).addProperty("webAccessExpiry", "1600000000000");
        // A new login is needed because openBills is not used on this path; the drawer item is
        // then triggered through the menu without opening the drawer.
        main = login();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_web_access, 0);
        settle();
        View pay = main.findViewById(R.id.pay_btn);
        // The pay button appears only once the child's status has loaded, so the test waits until
        // it is shown.
        waitUntil(pay::isShown);
        assertEquals("Pay ₹ 499", ((TextView) pay).getText().toString());
        assertEquals(main.getString(R.string.not_subscribed_hint), text(pay.getRootView(), R.id.hint_text));
        return pay.getRootView();
    }

    @Test
    public void webAccessUnpaidEndsInTheErrorToast() {
        View screen = openWebAccess();
        // The first tap, made before the terms are accepted, stops at the toast and does not start
        // a payment.
        screen.findViewById(R.id.pay_btn).performClick();
        assertEquals("Accept the Terms of Service", ShadowToast.getTextOfLatestToast());
        // Tapping check_lay ticks the terms box so that the next tap goes on to checkout.
        screen.findViewById(R.id.check_lay).performClick();
        screen.findViewById(R.id.pay_btn).performClick();
        // With Checkout.gateway left as it is, the payment ends in the cancel toast.
        settle();
        assertEquals("User cancelled the payment", ShadowToast.getTextOfLatestToast());
        // A cancelled payment leaves no capture and leaves the seeded expiry value as it was.
        assertEquals(0, backend.list("razorpayCaptures").size());
        assertEquals("1600000000000", backend.find("children", "_id", AARAV).get("webAccessExpiry").getAsString());
    }

    @Test
    public void webAccessPaidIsCapturedAndRecorded() {
        View screen = openWebAccess();
        screen.findViewById(R.id.check_lay).performClick();
        String paymentId = "pay_test0001";
        // The current gateway is kept so that the finally block can restore it for later tests.
        Checkout.Gateway unpaid = Checkout.gateway;
        // The lambda reports success at once with a fixed payment id, which the backend lookups
        // below use as their key.
        Checkout.gateway = (options, listener) -> listener.onPaymentSuccess(paymentId);
        try {
            screen.findViewById(R.id.pay_btn).performClick();
            waitUntil(() -> "You are now Subscribed to Web Access".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored even when the wait fails, so no other test gets the succeeding gateway.
            Checkout.gateway = unpaid;
        }
        // The capture amount is in paise, as Razorpay counts it: 499 rupees × 100 = 49900.
        assertEquals("49900", backend.find("razorpayCaptures", "id", paymentId).get("amount").getAsString());
        JsonObject subscription = backend.find("webAccessPayments", "ReferenceNumber", paymentId);
        assertEquals(AARAV, subscription.get("childid").getAsString());
        assertEquals(499, subscription.get("totalAmount").getAsInt());
        // After the payment the expiry lies later than the current time, so the subscription
        // counts as active.
        assertTrue(Long.parseLong(backend.find("children", "_id", AARAV).get("webAccessExpiry").getAsString()) > System.currentTimeMillis());
        assertEquals(main.getString(R.string.subscribed_hint), text(screen, R.id.hint_text));
        // Once subscribed, the pay button is hidden entirely (GONE), not just disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.pay_btn).getVisibility());
    }
}
