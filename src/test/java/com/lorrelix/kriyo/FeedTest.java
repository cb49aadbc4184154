/*
 * Robolectric tests that log in, open the home feed fragment and drive its views by clicks,
 * scrolls and spinner choices. They then check both the rows drawn on screen and the JSON records
 * the backend holds. Each test starts from login() of AppTestBase, and feed() and list() wait for
 * the first page before any row is read. Rows are found by their shown text where their position
 * is not fixed, and response() reads a post's diaryResponse entries so a test can see what a tap
 * stored. Some tests edit backend records before login so the feed loads the changed data, and the
 * date helpers build expected headers from the current clock.
 */
package com.lorrelix.kriyo;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.SummaryAdapter;
import com.lorrelix.kriyo.fragments.DialyReportDetailsFragment;
import com.lorrelix.kriyo.fragments.EditFeeFragment;
import com.lorrelix.kriyo.fragments.FirstFragment;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.fragments.VideoPlayFragment;
import com.lorrelix.kriyo.models.ActivityData;

import device.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed (F1-F5): the child's day, likes, a diary post's details, a bill, photos and video. */
public class FeedTest extends AppTestBase {

    /**
     * Backend record ids: the child, the parent whose responses are checked, and the sports-day
     * diary post; SPORTS_DAY is that post's activity sentence, used to find its row.
     */
    private static final String AARAV = "5f3c1a9e2b7d4c0012a1d201";
    private static final String PRIYA = "5f3c1a9e2b7d4c0012a1c101";
    private static final String POST = "6a1b2c3d4e5f600012c10002";
    private static final String SPORTS_DAY = "Aarav | Sports day practice";

    /**
     * The first page holds 10 rows with day headers mixed in (rows 0 and 6 are headers), so an
     * index counts headers and activities alike. Scrolling to the bottom loads the next page and
     * the count reaches 21, while a second scroll with nothing left shows the end hint. Because
     * states() skips rows without a sentence, the check-in filter's 7 rows give 4 sentences.
     */
    @Test
    public void theFeedShowsTheDayByDayPagesAndFilters() {
        FirstFragment feed = feed(login());
        RecyclerView list = list(feed);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Today", text(row(list, 0), R.id.header_text));
        assertEquals("Aarav checked out at 04:05 PM", text(row(list, 1), R.id.activity_state));
        assertEquals("[Meal Items] Rice, Dal, Carrots", text(rowWith(list, "Aarav | Lunch | Ate well"), R.id.massage));
        assertEquals("Yesterday", text(row(list, 6), R.id.header_text));
        assertEquals("Aarav | Fee Reminder", text(row(list, 7), R.id.activity_state));

        NestedScrollView scroll = feed.getView().findViewById(R.id.scrollView);
        scrollToBottom(scroll);
        // The next page arrives asynchronously, so the count is polled rather than read right
        // after the scroll.
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        settle();
        assertEquals(daysAgo(2), text(row(list, 12), R.id.header_text));
        assertEquals("Hurray!!! Aarav is awarded a Gold Star", text(row(list, 14), R.id.activity_state));
        assertEquals(dayOf(2, 5), text(row(list, 19), R.id.header_text));
        assertEquals("Aarav | Field trip", text(row(list, 20), R.id.activity_state));
        scrollToBottom(scroll);
        assertEquals("No more data", text(feed.getView(), R.id.hint_text));

        // The filter icon sits in the first header row, and tapping it reveals the spinner layout
        // that the filter steps below use.
        row(list, 0).findViewById(R.id.filter_img).performClick();
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.layout_spinner).getVisibility());
        choose(feed.getView().findViewById(R.id.spinner), "Check In-Out");
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        settle();
        assertEquals(List.of("Aarav checked out at 04:05 PM", "Aarav checked in at 09:02 AM", "Aarav checked in at 09:10 AM",
                "Aarav checked out at 04:10 PM"), states(list));

        // The type filter goes back to all activities, and its 10-row reload is awaited before the
        // month is chosen, so the two reloads do not overlap.
        choose(feed.getView().findViewById(R.id.spinner), "All Activities");
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        choose(feed.getView().findViewById(R.id.spinner2), month(2));
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        settle();
        assertEquals(dayOf(2, 6), text(row(list, 0), R.id.header_text));
        assertEquals(List.of("Alert ! Sickness observed in Aarav", "Aarav | Field trip"), states(list));
    }

    /**
     * Each tap on the like icon toggles this parent's Like entry in the post's diaryResponse. The
     * first tap adds it (count 1 to 2) and the second removes it (2 back to 1). The row is looked
     * up again after each tap because the list may rebind its views.
     */
    @Test
    public void aParentLikesAndUnlikesADiaryPostFromTheFeed() {
        RecyclerView list = list(feed(login()));
        assertEquals("1", text(rowWith(list, SPORTS_DAY), R.id.like_count));

        rowWith(list, SPORTS_DAY).findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "2".equals(text(rowWith(list, SPORTS_DAY), R.id.like_count)));
        assertNotNull(response("Like", PRIYA));

        rowWith(list, SPORTS_DAY).findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "1".equals(text(rowWith(list, SPORTS_DAY), R.id.like_count)));
        assertNull(response("Like", PRIYA));
    }

    /**
     * Tapping the feed row opens the details fragment, where Edit, Reply and Delete come from each
     * comment row's popup menu and each switches the input hint. The sent text is stored trimmed,
     * and Reply prefills a mention of the comment's author, which is why the reply is sent as the
     * box's current text plus the message.
     */
    @Test
    public void inTheDetailsAParentCommentsRepliesEditsAndDeletes() {
        MainActivity main = login();
        RecyclerView feedList = list(feed(main));
        rowWith(feedList, SPORTS_DAY).performClick();
        settle();
        View v = ((DialyReportDetailsFragment) top(main)).getView();
        assertEquals("Diary Details", main.centerTitle.getText().toString());
        assertEquals(SPORTS_DAY, text(v, R.id.first_line_text));
        assertEquals("1 like", text(v, R.id.like_count));
        assertEquals("1 comment", text(v, R.id.comment_count));
        RecyclerView comments = v.findViewById(R.id.comments_view);
        assertEquals("Great effort, Aarav!", text(rowWith(comments, R.id.person_name, "Aarav's Father Rahul"), R.id.msg));
        assertEquals("He ran really fast today.", text(rowWith(comments, R.id.person_name, "Anita Rao"), R.id.msg));

        send(v, "  Loved the relay!  ");
        waitUntil(() -> "2 comments".equals(text(v, R.id.comment_count)));
        JsonObject mine = response("Comment", PRIYA);
        // The surrounding spaces typed above are gone in the stored record, and the hint returns
        // to its default once sending ends.
        assertEquals("Loved the relay!", mine.get("comment").getAsString());
        assertEquals("Comment/Reply here", hint(v));

        menu(rowWith(comments, R.id.msg, "Loved the relay!"), "Edit");
        assertEquals("Editing your comment", hint(v));
        assertEquals("Loved the relay!", text(v, R.id.comment));
        send(v, "Loved the relay race!");
        waitUntil(() -> rowWith(comments, R.id.msg, "Loved the relay race!") != null);
        // mine is the same JsonObject the backend keeps, so edits the app stores show up on it
        // without a fresh lookup.
        assertEquals("Loved the relay race!", mine.get("comment").getAsString());

        menu(rowWith(comments, R.id.msg, "Loved the relay race!"), "Reply");
        assertEquals("Replying to Priya", hint(v));
        send(v, text(v, R.id.comment) + "see you at sports day");
        waitUntil(() -> rowWith(comments, R.id.msg, "@Priya see you at sports day") != null);
        // The reply is stored inside the comment's replies array rather than as its own
        // diaryResponse entry.
        JsonObject reply = mine.getAsJsonArray("replies").get(0).getAsJsonObject();
        assertEquals("Parent", reply.get("role").getAsString());

        menu(rowWith(comments, R.id.msg, "@Priya see you at sports day"), "Edit");
        assertEquals("Editing your reply", hint(v));
        send(v, "@Priya see you on sports day");
        waitUntil(() -> rowWith(comments, R.id.msg, "@Priya see you on sports day") != null);
        assertEquals("@Priya see you on sports day", reply.get("comment").getAsString());

        // Deleting a comment first asks for confirmation in a dialog that warns its replies go
        // with it.
        menu(rowWith(comments, R.id.msg, "Loved the relay race!"), "Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("You are about to delete the comment and replies to it", text(confirm.getWindow().getDecorView(), R.id.popup_msg));
        confirm.findViewById(R.id.popup_ok).performClick();
        waitUntil(() -> "1 comment".equals(text(v, R.id.comment_count)));
        // The deleted comment's record stays in the backend with status "2", but it leaves the
        // count and the list.
        assertEquals("2", mine.get("status").getAsString());
        assertNull(rowWith(comments, R.id.msg, "Loved the relay race!"));

        // A like given in the details screen carries back to the feed row after the back press.
        v.findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "2 likes".equals(text(v, R.id.like_count)));
        main.onBackPressed();
        settle();
        RecyclerView back = list(feed(main));
        assertEquals("2", text(rowWith(back, SPORTS_DAY), R.id.like_count));
    }

    /**
     * Tapping a fee reminder opens EditFeeFragment with that reminder's bill loaded. The fragment
     * is added asynchronously, so the main container is polled for it.
     */
    @Test
    public void aFeeReminderOpensItsBill() {
        MainActivity main = login();
        rowWith(list(feed(main)), "Aarav | Fee Reminder").performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EditFeeFragment);
        settle();
        View bill = top(main).getView();
        assertEquals("SMP-1003", text(bill, R.id.tx_edit_fee_bill_id));
        assertEquals("Term 3 Fee", text(bill, R.id.tx_edit_fee_type));
        assertEquals("Due", text(bill, R.id.tx_edit_fee_status));
    }

    @Test
    public void aPostsPhotosAndAVideoOpen() throws Exception {
        MainActivity main = login();
        View post = rowWith(list(feed(main)), SPORTS_DAY);
        GridView photos = post.findViewById(R.id.photo_attach);
        assertEquals(2, photos.getAdapter().getCount());

        // the post's video in its file list is saved to Downloads, then handed to a player
        MediaStoreStandIn.install();
        // pdf_attach is itself a list, so row() reaches its first file entry the same way it
        // reaches feed rows.
        row(post.findViewById(R.id.pdf_attach), 0).performClick();
        Intent play = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The saved download must match the backend's data file byte for byte, and the path is
        // read relative to the test's working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/files/notices/sports_day_video.mp4")), lastDownload());

        // The second photo is clicked at position 1, and the viewer opened from it still lists
        // both photos.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        settle();
        ImageExtractFragment viewer = (ImageExtractFragment) top(main);
        assertEquals(2, ((RecyclerView) viewer.getView().findViewById(R.id.date_list)).getAdapter().getItemCount());

        main.onBackPressed();
        settle();
        rowWith(list(feed(main)), "Aarav was tagged in a video").findViewById(R.id.video_image).performClick();
        settle();
        WebView web = top(main).getView().findViewById(R.id.webview);
        assertTrue(top(main) instanceof VideoPlayFragment);
        // The player loads the file from the backend's base URL, not from the copy saved to
        // Downloads.
        assertEquals(backend.baseUrl() + "/notices/sports_day_video.mp4", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Three spaces count as blank: the send icon is not clickable, and even a forced click stores
     * no Comment and leaves the count at 1.
     */
    @Test
    public void aBlankCommentIsNotSent() {
        MainActivity main = login();
        rowWith(list(feed(main)), SPORTS_DAY).performClick();
        settle();
        View v = top(main).getView();
        ((EditText) v.findViewById(R.id.comment)).setText("   ");
        assertFalse(v.findViewById(R.id.img_send).isClickable());
        v.findViewById(R.id.img_send).performClick();
        settle();
        assertNull(response("Comment", PRIYA));
        assertEquals("1 comment", text(v, R.id.comment_count));
    }

    @Test
    public void aChildWithNoActivitiesSaysSo() {
        // Every activity is moved to another child id before login, so this child's feed is empty
        // and the empty message shows.
        backend.list("activities").forEach(a -> a.getAsJsonObject().addProperty("childid", "someone else"));
        FirstFragment feed = feed(login());
        waitUntil(() -> feed.getView().findViewById(R.id.msg_text).getVisibility() == View.VISIBLE);
        assertEquals("No updates for Aarav", text(feed.getView(), R.id.msg_text));
    }

    /**
     * An activity named Calendar on day 6 two months back raises that month's rows from 4 to 5.
     * Its row puts the msg in massage1 and shows an empty activity_state. A footer item appended
     * afterwards through setData draws its name in footer_text.
     */
    @Test
    public void aCalendarRowKeepsNoOtherRowsSentenceAndTheFooterShowsItsLabel() {
        JsonObject event = new JsonObject();
        event.addProperty("_id", "6a1b2c3d4e5f600012c10099");
        event.addProperty("schoolid", "5f3c1a9e2b7d4c0012a1b001");
        event.addProperty("childid", AARAV);
        event.addProperty("name", "Calendar");
        // The time is stored as epoch milliseconds in a string: 09:00 local time on day 6 of the
        // month two back, the same month that month(2) names for the spinner.
        event.addProperty("time", String.valueOf(LocalDate.now().minusMonths(2).withDayOfMonth(6).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        event.addProperty("teachername", "front desk");
        event.addProperty("msg", "Annual day rehearsal on Friday.");
        backend.list("activities").add(event);
        FirstFragment feed = feed(login());
        RecyclerView list = list(feed);
        // The month's rows are drawn in rows that showed the first page's activities.
        choose(feed.getView().findViewById(R.id.spinner2), month(2));
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        settle();
        assertEquals("", text(rowWith(list, R.id.massage1, "Annual day rehearsal on Friday."), R.id.activity_state));

        SummaryAdapter adapter = (SummaryAdapter) list.getAdapter();
        List<ActivityData> items = new ArrayList<>(adapter.getList());
        ActivityData footer = new ActivityData();
        // Header type 3 makes the adapter draw a footer row, which lands at index 5 after the five
        // month rows.
        footer.setHeader(3);
        footer.setName("No more updates");
        items.add(footer);
        adapter.setData(items);
        settle();
        assertEquals("No more updates", text(row(list, 5), R.id.footer_text));
    }

    /**
     * With the network cut, a like tap must leave no dialog showing, so the feed stays usable.
     */
    @Test
    public void aLikeTappedWithoutANetworkLeavesTheFeedUsable() {
        RecyclerView list = list(feed(login()));
        offline();
        rowWith(list, SPORTS_DAY).findViewById(R.id.like_icon).performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPostWithNoLikesOrCommentsYetIsLikedInItsDetailsAndInTheFeed() {
        // the server sends no response list for them
        backend.find("activities", "_id", POST).add("diaryResponse", JsonNull.INSTANCE);
        JsonObject trip = backend.find("activities", "_id", "6a1b2c3d4e5f600012c10015");
        trip.add("diaryResponse", JsonNull.INSTANCE);
        MainActivity main = login();
        rowWith(list(feed(main)), SPORTS_DAY).performClick();
        settle();
        View details = top(main).getView();
        details.findViewById(R.id.like_icon).performClick();
        waitUntil(() -> "1 like".equals(text(details, R.id.like_count)));
        main.onBackPressed();
        settle();

        FirstFragment feed = feed(main);
        choose(feed.getView().findViewById(R.id.spinner2), month(2));
        waitUntil(() -> rowWith(list(feed), R.id.activity_state, "Aarav | Field trip") != null);
        rowWith(list(feed), "Aarav | Field trip").findViewById(R.id.like_icon).performClick();
        waitUntil(() -> trip.get("diaryResponse").isJsonArray() && trip.getAsJsonArray("diaryResponse").size() == 1);
    }

    @Test
    public void aFilterChosenAfterAnotherListEndedPagesFromItsSecondPage() {
        FirstFragment feed = feed(login());
        RecyclerView list = list(feed);
        NestedScrollView scroll = feed.getView().findViewById(R.id.scrollView);
        row(list, 0).findViewById(R.id.filter_img).performClick();
        choose(feed.getView().findViewById(R.id.spinner), "Check In-Out");
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        settle();
        scrollToBottom(scroll);
        assertEquals("No more data", text(feed.getView(), R.id.hint_text));

        choose(feed.getView().findViewById(R.id.spinner), "All Activities");
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        settle();
        scrollToBottom(scroll);
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
    }

    // ---- helpers ----

    private FirstFragment feed(MainActivity main) {
        // Pending main-looper work runs first, so the fragment on top is the feed once login has
        // finished.
        settle();
        return (FirstFragment) top(main);
    }

    /** The feed's list, once the stand-in's first page is drawn. */
    private RecyclerView list(FirstFragment feed) {
        RecyclerView list = feed.getView().findViewById(R.id.recycler);
        // Settling after the count turns positive lets the rows bind before callers read their
        // text.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        settle();
        return list;
    }

    private void scrollToBottom(NestedScrollView scroll) {
        // Scrolling to the content child's height reaches the bottom edge, which is what asks the
        // feed for its next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
    }

    /** The first row whose view of that id shows the text, or null. */
    private View rowWith(RecyclerView list, int id, String text) {
        // Rows are reached through row(list, i), and views without this id, such as header rows,
        // are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView view = row.findViewById(id);
            if (view != null && text.equals(view.getText().toString())) return row;
        }
        return null;
    }

    private View rowWith(RecyclerView list, String state) {
        // This form matches on the activity sentence and fails the test, using the sentence as its
        // message, when no row has it.
        View row = rowWith(list, R.id.activity_state, state);
        assertNotNull(state, row);
        return row;
    }

    /** The activity sentences of the list's rows, in order. */
    private List<String> states(RecyclerView list) {
        // Rows without a sentence view, such as headers, are left out, so the result holds
        // activities only.
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView state = row(list, i).findViewById(R.id.activity_state);
            if (state != null) states.add(state.getText().toString());
        }
        return states;
    }

    private static String hint(View details) {
        // The hint lives on the TextInputLayout around the comment box, which the details screen
        // switches for reply and edit.
        return ((TextInputLayout) details.findViewById(R.id.tx_input_lay_cr)).getHint().toString();
    }

    /** Taps the spinner, then the item with this name in its drop-down. */
    private void choose(TextView spinner, String name) {
        // Each drop-down item is built with getView to read its label, then clicked by position.
        // No match throws, so a misspelt name fails at once.
        spinner.performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            View item = popup.getListView().getAdapter().getView(i, null, popup.getListView());
            if (name.equals(text(item, R.id.spinner_text))) {
                popup.getListView().performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** Taps a comment or reply row, then the option with this title in its menu. */
    private void menu(View row, String title) {
        // The menu's options are MenuItem objects in the popup's ListView adapter. Clicking by
        // position with a null view is enough to reach the item click listener.
        row.performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) popup.getContentView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) options.getAdapter().getItem(i)).getTitle())) {
                options.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    private void send(View details, String text) {
        ((EditText) details.findViewById(R.id.comment)).setText(text);
        // The click reads the text set just before it, and any surrounding spaces are left for the
        // app to trim or reject.
        details.findViewById(R.id.img_send).performClick();
    }

    /** The stored response of this type by this parent on the sports-day post, or null. */
    private JsonObject response(String type, String parentId) {
        // The search runs on the backend's live record, so the result reflects every change the
        // app has stored. Type tells a Comment from a Like by the same parent.
        JsonObject post = backend.find("activities", "_id", POST);
        for (JsonElement e : post.getAsJsonArray("diaryResponse")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("type").getAsString().equals(type) && r.get("parentId").getAsString().equals(parentId)) return r;
        }
        return null;
    }

    /** The header of the day daysAgo days back. */
    private static String daysAgo(int daysAgo) {
        // Subtracting from DAY_OF_YEAR rolls into the previous month or year as needed, and the
        // header format is dd MMM yyyy in the US locale.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(c.getTime());
    }

    /** The header of that day of the month monthsAgo months back. */
    private static String dayOf(int monthsAgo, int dayOfMonth) {
        // The month is moved first and the day set afterwards, so dayOf(2, 5) is the 5th of the
        // month two back, even when run late in a longer month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(c.getTime());
    }

    private static String month(int monthsAgo) {
        // The month and year use the same MMM yyyy, US-locale form as the month spinner's labels,
        // which choose() compares against.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat("MMM yyyy", Locale.US).format(c.getTime());
    }
}
