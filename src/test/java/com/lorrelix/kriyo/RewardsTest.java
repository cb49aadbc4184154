/*
 * Exercises the rewards screens opened from the drawer: coin totals and the schools to claim from,
 * creating and sharing a referral code, reminding a school admin by SMS, rewards history for a
 * chosen period, and the offers page. openRewards logs in and stores the activity in main, so
 * every test calls it before anything that reads main or top(). top() gives whichever fragment
 * currently fills main_container, which changes as the tests navigate. Tests edit the in-memory
 * backend before the screen or the history request loads, so the request sees the change.
 */
package com.lorrelix.kriyo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.RewardsDetailsFragment;
import com.lorrelix.kriyo.fragments.RewardsHistoryFragment;
import com.lorrelix.kriyo.shardpreferences.Shared;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rewards jobs: W1 coins, claims, reminders and the referral code shared, W2 rewards history by period, W3 the offers. */
public class RewardsTest extends AppTestBase {

    /**
     * Set by openRewards; it stays null until a test calls it.
     */
    private MainActivity main;

    @Override
    protected void settle() {
        // Advances the main looper's clock by 500 ms, so work posted with a delay of up to that
        // long runs within one settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment top() {
        // This is read again after every navigation, because a held reference would still point at
        // the screen that was left.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Logs in, opens the drawer's Kriyo Rewards entry and waits for the coins. */
    private View openRewards() {
        main = login();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rewards, 0);
        settle();
        View screen = top().getView();
        // An empty value1 means the coin totals have not arrived yet.
        waitUntil(() -> !text(screen, R.id.value1).isEmpty());
        return screen;
    }

    /** Picks a period in the history spinner, presses GO and gives the history list once answered. */
    private RecyclerView history(View screen, String period) {
        screen.findViewById(R.id.spinner).performClick();
        // The popup position is the period's index in the order lifeTime, thismonth, thisyear; for
        // example thisyear gives 2. This relies on the spinner listing them in that order.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(
                Arrays.asList(main.getString(R.string.lifeTime), main.getString(R.string.thismonth), main.getString(R.string.thisyear)).indexOf(period));
        screen.findViewById(R.id.text_go).performClick();
        settle();
        assertTrue(top() instanceof RewardsHistoryFragment);
        assertEquals("Rewards History", main.centerTitle.getText().toString());
        View history = top().getView();
        RecyclerView rows = history.findViewById(R.id.rewards_history_view);
        // An empty period shows refer_layout instead of rows, so the wait accepts either outcome.
        waitUntil(() -> history.findViewById(R.id.refer_layout).isShown() || rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    @Test
    public void coinsAndTheSchoolsToClaimFrom() {
        View screen = openRewards();
        assertEquals("Kriyo Rewards", main.centerTitle.getText().toString());
        assertEquals("300", text(screen, R.id.value1));
        assertEquals("100", text(screen, R.id.value2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.claim_coins_lay).getVisibility());
        assertEquals("50", text(screen, R.id.value3));
        RecyclerView claims = screen.findViewById(R.id.recycler_view);
        // Settling lets the claims list lay out, so findViewHolderForAdapterPosition returns a
        // holder for position 0.
        settle();
        assertEquals(1, claims.getAdapter().getItemCount());
        View row = claims.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Little Oaks Kindergarten", text(row, R.id.tx_claim_school));
        assertEquals("22 MG Road, Bengaluru", text(row, R.id.tx_claim_address));
        // The rewards action in the toolbar is expected to be visible while this screen is shown.
        assertTrue(main.toolbar.getMenu().findItem(R.id.menu_rewards).isVisible());
    }

    @Test
    public void aParentWithoutACodeGetsOneAndSharesIt() {
        JsonObject priya = backend.find("parents", "mobile", MOBILE);
        // With the coupon removed, the parent has no referral code, so tapping the refer card has
        // to create one.
        priya.remove("coupon");
        View screen = openRewards();
        screen.findViewById(R.id.refer_card_view).performClick();
        Intent chooser = nextStarted(main);
        // The test reads the code from the same record object after the tap, so it expects the
        // code the app saved to be written into that record.
        String code = priya.get("coupon").getAsString();
        // Only the prefix is checked; the rest of the generated code is not fixed by this test.
        assertTrue(code.startsWith("PRIYA"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Happy to refer Kriyo - Free School Management App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Use my referral code " + code + " to get a 12-month FREE TRIAL"));
    }

    @Test
    public void remindingAnAdminBySmsAsksForConsentFirst() {
        View screen = openRewards();
        touch(screen.findViewById(R.id.recycler_view), 0);
        Dialog admins = ShadowDialog.getLatestDialog();
        // The admin picker reuses the select_age_group view for its title.
        assertEquals("Select Admin", text(admins.getWindow().getDecorView(), R.id.select_age_group));
        RecyclerView names = admins.findViewById(R.id.fee_tag);
        settle();
        assertEquals("Arjun", text(names.getChildAt(1), R.id.tag_text));
        // Picking the first admin opens the "Remind via" dialog that replaces this one as the
        // latest.
        names.getChildAt(0).performClick();
        settle();

        Dialog via = ShadowDialog.getLatestDialog();
        assertEquals("Remind via", text(via.getWindow().getDecorView(), R.id.select_age_group));
        RecyclerView options = via.findViewById(R.id.fee_tag);
        assertEquals(3, options.getAdapter().getItemCount());
        // The first of the three options leads to SMS, as the sms: intent started afterwards
        // shows.
        touch(options, 0);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Alert", text(alert.getWindow().getDecorView(), R.id.headertext));
        // The OK button on the consent alert is the step that leads to the SMS intent below.
        alert.findViewById(R.id.buttonok).performClick();

        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:+919811122233", sms.getDataString());
        // The message body starts with a newline, so the check includes it.
        assertTrue(sms.getStringExtra("sms_body").startsWith("\nHello Meera, am sure Little Oaks Kindergarten is also benefiting from Kriyo"));
        // Consent given through the alert is stored, so getSMSAccess reads true afterwards.
        assertTrue(new Shared().getSMSAccess(main));
    }

    @Test
    public void rewardsHistoryOfThisMonth() {
        View screen = openRewards();
        JsonObject fresh = new JsonObject();
        // backend.newId() gives the new record its own _id, separate from the records already
        // there.
        fresh.addProperty("_id", backend.newId());
        fresh.addProperty("coupon", "SUNNY10");
        fresh.addProperty("school", "Rainbow Kids Academy");
        fresh.addProperty("coins", 100);
        fresh.addProperty("status", "Earned");
        // createdOn is epoch milliseconds as a string; 3 × 86400000 ms is 259200000 ms, three days
        // before now.
        fresh.addProperty("createdOn", String.valueOf(System.currentTimeMillis() - 3 * 86400000L));
        // The record is added after the coins load and before the history request, so the request
        // includes it.
        backend.list("rewards").add(fresh);

        RecyclerView rows = history(screen, main.getString(R.string.thismonth));
        settle();
        // Exactly one row means the new record is the only reward counted for this month.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Rainbow Kids Academy", text(row, R.id.tx_reward_school));
        assertEquals("100 coins", text(row, R.id.tx_reward_coins));
        assertEquals("Earned", text(row, R.id.tx_reward_status));
    }

    @Test
    public void aPeriodWithoutRewardsShowsTheReferCard() {
        View screen = openRewards();
        RecyclerView rows = history(screen, main.getString(R.string.thisyear));
        // A period with no rewards hides the list; history has already waited for the refer layout
        // to show.
        assertEquals(View.GONE, rows.getVisibility());
        assertTrue(top().getView().findViewById(R.id.refer_card_view).isShown());
    }

    @Test
    public void theOffersOpenFromTheRewardsMenu() {
        openRewards();
        // The rewards entry is a toolbar action view, so the click goes to its view and not to the
        // menu item.
        main.toolbar.getMenu().findItem(R.id.menu_rewards).getActionView().performClick();
        settle();
        assertTrue(top() instanceof RewardsDetailsFragment);
        assertEquals("Details", main.centerTitle.getText().toString());
        RecyclerView rows = top().getView().findViewById(R.id.queries_view);
        // The wait is for exactly one offer row.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        settle();
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Kriyo Rewards: offers", text(row, R.id.question_text));
        assertTrue(text(row, R.id.answer_text).startsWith("Refer a school to Kriyo with your referral code."));
    }
}
