/*
 * Robolectric tests that log in, drive the main screen through its drawer and check the account,
 * child-choice and help screens against a stub backend. Results are read back from shared
 * preferences, the backend's stored records, toasts, started intents and the view tree. Network
 * answers arrive asynchronously, so each check of a server result first waits on a condition.
 * Fragment changes are settled by idling the main looper.
 */
package com.lorrelix.kriyo;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.lorrelix.kriyo.activities.LoginActivity;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.activities.SplashActivity;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GlobalBus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, child-choice and help jobs: A7-A9, H1-H5. */
public class AccountHelpTest extends AppTestBase {

    /**
     * Id of the second child row, the one the tests switch to.
     */
    private static final String DIYA = "5f3c1a9e2b7d4c0012a1d202";
    private final Shared sp = new Shared();

    /**
     * Records every NotifyEvent posted on the app's event bus while registered.
     */
    public static class Events {
        public final List<NotifyEvent> got = new ArrayList<>();

        @Subscribe
        public void onEvent(NotifyEvent event) {
            got.add(event);
        }
    }

    private void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idling the main looper runs the fragment change the drawer item started, so the new
        // screen's views can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void changePassword(MainActivity main, String old, String typed, String again) {
        drawer(main, R.id.nav_change_password);
        assertEquals("Change Password", main.centerTitle.getText().toString());
        ((EditText) main.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) main.findViewById(R.id.et_new_password)).setText(typed);
        ((EditText) main.findViewById(R.id.et_retype_new_password)).setText(again);
        main.findViewById(R.id.reset_btn).performClick();
    }

    @Test
    public void changePasswordStoresTheNewOne() {
        MainActivity main = login();
        changePassword(main, PASSWORD, "newpass1", "newpass1");
        waitUntil(() -> "Password Changed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Success must update both the password stored on the device and the one in the backend's
        // parent record.
        assertEquals("newpass1", sp.getpassword(main));
        assertEquals("newpass1", backend.find("parents", "mobile", MOBILE).get("password").getAsString());
        shadowOf(Looper.getMainLooper()).idle();
        // The change screen closes once the change succeeds, so its button is gone.
        assertEquals(null, main.findViewById(R.id.reset_btn));
    }

    @Test
    public void changePasswordChecksTheConfirmation() {
        MainActivity main = login();
        changePassword(main, PASSWORD, "newpass1", "newpass2");
        // The mismatch is caught without a request, so the backend keeps the old password.
        assertEquals("New password and Confirm New password are not matching", ShadowToast.getTextOfLatestToast());
        assertEquals(PASSWORD, backend.find("parents", "mobile", MOBILE).get("password").getAsString());
    }

    @Test
    public void theServerRefusesAWrongOldPassword() {
        MainActivity main = login();
        // Changing the backend's password makes the typed old password wrong from the server's
        // side.
        backend.find("parents", "mobile", MOBILE).addProperty("password", "changed9");
        changePassword(main, PASSWORD, "newpass1", "newpass1");
        waitUntil(() -> "Incorrect Old Password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused change leaves both passwords as they were.
        assertEquals(PASSWORD, sp.getpassword(main));
        assertEquals("changed9", backend.find("parents", "mobile", MOBILE).get("password").getAsString());
    }

    @Test
    public void aPasswordChangeAnsweredAfterLeavingTheScreenIsStillHandled() {
        MainActivity main = login();
        changePassword(main, PASSWORD, "newpass1", "newpass1");
        // Backing out before the answer arrives must not stop the stored password from being
        // updated.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> "Password Changed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", sp.getpassword(main));

        // refused by the server after the parent left the screen
        boolean[] answered = {false};
        // Flags when the request tagged "125" finishes. With the screen gone, the test waits for
        // that instead of a toast.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) ->
                answered[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && "125".equals(request.getTag()));
        backend.find("parents", "mobile", MOBILE).addProperty("password", "changed9");
        changePassword(main, "newpass1", "newpass2", "newpass2");
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> answered[0]);
        // The refused second change leaves the password from the first change.
        assertEquals("newpass1", sp.getpassword(main));
    }

    @Test
    public void pullingTheFaqsOrVideosWithNoNetworkStopsTheSpinner() {
        MainActivity main = login();
        drawer(main, R.id.nav_help);
        RecyclerView categories = main.findViewById(R.id.help_list);
        // Waits for the three FAQ categories and then the three videos on the second tab, so both
        // lists have loaded before the network goes.
        waitUntil(() -> categories.getAdapter().getItemCount() == 3);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView videos = main.findViewById(R.id.grid);
        waitUntil(() -> videos.getAdapter().getItemCount() == 3);
        offline();
        for (RecyclerView list : new RecyclerView[]{categories, videos}) {
            // Each list's direct parent is its refresh layout.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
            pull(swipe);
            // A pull that fails for lack of network must still end the refreshing state.
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void switchingTheChildUpdatesTheToolbarAndTellsTheTabs() {
        MainActivity main = login();
        Events events = new Events();
        // Unregistered in the finally block, so a failing check does not leave the listener on the
        // shared bus.
        GlobalBus.getBus().register(events);
        try {
            main.childSelLay.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Select Child", main.centerTitle.getText().toString());
            RecyclerView list = main.findViewById(R.id.school_review);
            // Expects two children in the list.
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("Aarav Sharma", text(row(list, 0), R.id.child_name));
            row(list, 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Picking the second row makes it the stored current child and puts its name in the
            // toolbar.
            assertEquals(DIYA, sp.getCurrentChiled(main).get_id());
            assertEquals("Diya", ((TextView) main.findViewById(R.id.childName)).getText().toString());
            // The list screen is gone once a child is picked.
            assertEquals(null, main.findViewById(R.id.school_review));
            assertEquals(1, events.got.size());
            // Exactly one event, flagged "All", is posted on the bus.
            assertEquals("All", events.got.get(0).isDataChange);
            // The feed then shows the new child's check-in line from the backend.
            waitUntil(() -> shows(main.findViewById(R.id.main_container), "Diya checked in at 09:05 AM"));
        } finally {
            GlobalBus.getBus().unregister(events);
        }
    }

    @Test
    public void theFavouriteChildIsTheOneTheAppOpensOn() {
        MainActivity main = login();
        drawer(main, R.id.nav_fav_child);
        assertEquals("Select Favourite Child", main.centerTitle.getText().toString());
        RecyclerView list = main.findViewById(R.id.childs_review);
        // The first child starts as the favourite; tapping the second moves both the stored id and
        // the radio check to it.
        assertTrue(((RadioButton) row(list, 0).findViewById(R.id.fav_radio)).isChecked());
        row(list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DIYA, sp.getUserFavID(main));
        assertFalse(((RadioButton) row(list, 0).findViewById(R.id.fav_radio)).isChecked());
        assertTrue(((RadioButton) row(list, 1).findViewById(R.id.fav_radio)).isChecked());

        // Going through login and splash again must open on the favourite child.
        LoginActivity reopen = launch(LoginActivity.class, new Intent());
        SplashActivity splash = launch(SplashActivity.class, nextStarted(reopen));
        nextStarted(splash);
        assertEquals(DIYA, sp.getCurrentChiled(main).get_id());
    }

    @Test
    public void helpFaqsListCategoriesAndSearchTheirQuestions() {
        MainActivity main = login();
        drawer(main, R.id.nav_help);
        assertEquals("Help", main.centerTitle.getText().toString());
        RecyclerView categories = main.findViewById(R.id.help_list);
        waitUntil(() -> categories.getAdapter().getItemCount() == 3);
        assertEquals("Account and Login", text(row(categories, 0), R.id.category_text));
        row(categories, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Account and Login", ((TextView) main.findViewById(R.id.queriesHeader)).getText().toString());
        RecyclerView questions = main.findViewById(R.id.queries_view);
        // The first category holds two questions, and tapping one shows its answer.
        assertEquals(2, questions.getAdapter().getItemCount());
        View first = row(questions, 0);
        assertEquals("How do I change my password?", text(first, R.id.question_text));
        first.performClick();
        assertTrue(first.findViewById(R.id.answer_text).isShown());

        EditText search = main.findViewById(R.id.searchView);
        // Searching filters the shown questions by their text: "pin" leaves one of the two.
        search.setText("pin");
        assertEquals(1, questions.getAdapter().getItemCount());
        assertEquals("I forgot my password. What do I do?", text(row(questions, 0), R.id.question_text));
        // A search with no match shows the empty message instead.
        search.setText("holidays");
        TextView empty = main.findViewById(R.id.msg_text);
        assertTrue(empty.isShown());
        assertEquals("No entries for this search.", empty.getText().toString());
    }

    @Test
    public void aHelpVideoPlaysInAWebView() throws Exception {
        MainActivity main = login();
        drawer(main, R.id.nav_help);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView videos = main.findViewById(R.id.grid);
        waitUntil(() -> videos.getAdapter().getItemCount() == 3);
        View first = row(videos, 0);
        assertEquals("Getting started with the app", ((TextView) first).getText().toString());
        long t = SystemClock.uptimeMillis();
        float x = first.getLeft() + 5, y = first.getTop() + 5;
        // A down and an up 50ms apart, 5px inside the first cell, make a tap that the list's touch
        // handling sees.
        videos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        videos.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.webview);
        // The video's URL is the backend's base URL plus the file's path.
        assertEquals(backend.baseUrl() + "/help/getting_started.mp4", shadowOf(web).getLastLoadedUrl());
        // Compares the bytes served at that URL with the stub file on disk.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/files/help/getting_started.mp4")), fetch(shadowOf(web).getLastLoadedUrl()).getInputStream().readAllBytes());
        // 2 is ActivityInfo.SCREEN_ORIENTATION_USER.
        assertEquals(2, main.getRequestedOrientation());
    }

    @Test
    public void releaseNotesListTheAndroidVersions() {
        MainActivity main = login();
        drawer(main, R.id.nav_release_notes);
        assertEquals("Release Notes", main.centerTitle.getText().toString());
        RecyclerView notes = main.findViewById(R.id.queries_view);
        waitUntil(() -> notes.getAdapter().getItemCount() == 2);
        View first = row(notes, 0);
        assertEquals("1.0", text(first, R.id.question_text));
        assertEquals("Child's day feed, notices, notes, calendar and bills.", text(first, R.id.answer_text));
        assertTrue(first.findViewById(R.id.answer_text).isShown());
    }

    @Test
    public void feedbackAndIssuesOpenAPrefilledMail() {
        MainActivity main = login();
        drawer(main, R.id.nav_feedback);
        assertEquals("FeedBack", main.centerTitle.getText().toString());
        main.findViewById(R.id.feedback_layout).performClick();
        // Feedback opens a send intent aimed at one mail app, addressed and prefilled with the
        // user's name, ID and school.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("support@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("FeedBack for LittleBees Parent Android app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("User Name: Priya\nKriyo ID: +919876543210\nSchool Name: Sunny Meadows Preschool"));
        main.findViewById(R.id.issue_layout).performClick();
        // The issue option sends the same kind of mail with its own subject.
        assertEquals("Issue in LittleBees Parent Android app", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void reportsShowsItsScreen() {
        MainActivity main = login();
        drawer(main, R.id.nav_reports);
        assertEquals("Reports", main.centerTitle.getText().toString());
        assertEquals("Coming Soon....Stay Tuned!", ((TextView) main.findViewById(R.id.default_text)).getText().toString());
        // The bottom navigation is hidden on this screen.
        assertEquals(View.GONE, main.bnve.getVisibility());
    }

    /** True when a text view under the view shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
