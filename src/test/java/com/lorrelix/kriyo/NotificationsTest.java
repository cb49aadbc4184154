/*
 * Drives the notification center and its settings screen through a logged-in MainActivity under
 * Robolectric, and checks what is drawn against the in-memory backend records. Each test logs in
 * first and opens the center from the bell, and the settings helper is only called once the center
 * is open. Helpers read the list as header or category texts, open a row's popup and tap one of
 * its options with synthesized touches, and look records up in the backend. Results of loads,
 * saves and deletes are awaited with waitUntil because they arrive after the tap.
 */
package com.lorrelix.kriyo;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notification center (T1) and notification settings (T2), from the toolbar's bell. */
public class NotificationsTest extends AppTestBase {

    /**
     * Backend _id of the notification that the search, mark-as-read and delete steps act on.
     */
    private static final String DIARY = "7a1b2c3d4e5f600012a1f403";
    /**
     * Child id under which the notification settings record is stored, read back after saving.
     */
    private static final String AARAV = "5f3c1a9e2b7d4c0012a1d201";

    @Test
    public void theCenterGroupsSearchesMarksReadAndDeletes() {
        MainActivity main = login();
        // openCenter waits for at least one item, so this test needs the backend to hold
        // notifications for the logged-in parent.
        RecyclerView list = openCenter(main);
        assertEquals("Notification Center", main.centerTitle.getText().toString());
        // by month, newest month first and open, its notifications oldest first; other schools' and parents' are not there
        assertEquals(List.of("June 2024", "Check In-Out", "Calendar", "May 2024", "April 2024"), rows(list));
        // Row 3 is the collapsed "May 2024" header; clicking it expands that month, so its two
        // notifications appear right after it.
        row(list, 3).performClick();
        settle();
        assertEquals(List.of("June 2024", "Check In-Out", "Calendar", "May 2024", "Diary", "Photos", "April 2024"), rows(list));

        main.findViewById(R.id.sort_by_lay).performClick();
        RadioGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.sort_options_group);
        // The second sort option is checked on opening, which matches the grouped-by-month order
        // just seen.
        assertTrue(((RadioButton) options.getChildAt(1)).isChecked());
        options.getChildAt(0).performClick();
        // Both the first row and the size are checked, because either one alone could match a list
        // that is only partly redrawn.
        waitUntil(() -> rows(list).get(0).equals("Check In-Out") && rows(list).size() == 7);
        assertEquals(List.of("Check In-Out", "Check In-Out", "Check In-Out", "Food", "Diary", "Photos", "Calendar"), rows(list));

        ((TextView) main.findViewById(R.id.searchView)).setText("RAINCOAT");
        // The search filters the flat list; the wait ends once exactly two rows remain.
        waitUntil(() -> rows(list).size() == 2);
        assertEquals(List.of("Diary", "Diary"), rows(list));
        TextView details = row(list, 1).findViewById(R.id.details_text);
        // An unread notification's details are drawn in the not_in colour.
        assertEquals(main.getColor(R.color.not_in), details.getCurrentTextColor());

        // choose returns the labels offered, so an unread row is expected to offer "Mark as Read"
        // before it is tapped.
        assertEquals(List.of("Mark as Read", "Delete"), choose(row(list, 1), "Mark as Read"));
        waitUntil(() -> "Marked as read".equals(ShadowToast.getTextOfLatestToast()));
        // Marking as read is expected to store notificationAction "1" on the backend record.
        assertEquals("1", notification(DIARY).get("notificationAction").getAsString());
        waitUntil(() -> ((TextView) row(list, 1).findViewById(R.id.details_text)).getCurrentTextColor() == main.getColor(R.color.txt_color_grey_2));

        // The same row now offers "Mark as Unread", so the popup follows the row's read state.
        assertEquals(List.of("Mark as Unread", "Delete"), choose(row(list, 1), "Delete"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Notification would be deleted permanently", ((TextView) confirm.findViewById(R.id.txview)).getText().toString());
        confirm.findViewById(R.id.buttonok).performClick();
        waitUntil(() -> "Notification deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notification(DIARY));
        waitUntil(() -> main.findViewById(R.id.empty_content_lay).getVisibility() == View.VISIBLE);
        // This empty-state text differs from the one that aFailedLoadSaysNoNotificationsYet
        // expects after a failed load.
        assertEquals("No notifications found!", ((TextView) main.findViewById(R.id.text_2)).getText().toString());
    }

    @Test
    public void aChangedSettingIsSavedAndKept() {
        MainActivity main = login();
        openCenter(main);
        // The helper's doc says the potty switch is stored off for this child; that starting state
        // is what makes the click below turn it on.
        SwitchMaterial potty = openSettings(main);
        assertEquals("Notification Settings", main.centerTitle.getText().toString());
        assertTrue(((SwitchMaterial) main.findViewById(R.id.checkswitch)).isChecked());
        // The click goes to the potty row rather than its switch, and is expected to toggle the
        // switch.
        main.findViewById(R.id.potty).performClick();
        // button_delete is the save action on this screen; the toast below confirms the save.
        main.findViewById(R.id.button_delete).performClick();
        waitUntil(() -> "Saved Notification Settings".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("Notification Center", main.centerTitle.getText().toString());
        assertTrue(settings(AARAV).get("notify_potty").getAsBoolean());
        // The check-in-out flag is asserted as well, so the save must not change settings the user
        // left alone.
        assertTrue(settings(AARAV).get("notify_checkinout").getAsBoolean());

        // Opening settings again loads them from the backend, so the switch being on shows the
        // saved value was kept.
        assertTrue(openSettings(main).isChecked());
    }

    @Test
    public void aFailedLoadSaysNoNotificationsYet() {
        MainActivity main = login();
        // Invalidating the stored user token makes the notification request fail.
        backend.invalidate(new com.lorrelix.kriyo.shardpreferences.Shared().getUserToken(main));
        main.imgNoti.performClick();
        // The null check covers the wait before the center's views are inflated.
        waitUntil(() -> main.findViewById(R.id.empty_content_lay) != null && main.findViewById(R.id.empty_content_lay).getVisibility() == View.VISIBLE);
        assertEquals("No notifications are received yet!", ((TextView) main.findViewById(R.id.text_2)).getText().toString());
        assertFalse(main.findViewById(R.id.searchView).isShown());
    }

    // ---- helpers ----

    /** Taps the bell and gives the notification list once it is drawn. */
    private RecyclerView openCenter(MainActivity main) {
        main.imgNoti.performClick();
        // Settling before findViewById lets the center's view be added, so the lookup does not
        // return null.
        settle();
        RecyclerView list = main.findViewById(R.id.notifications_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // A second settle lets the RecyclerView lay out its children, so rows can be read by
        // position.
        settle();
        return list;
    }

    /** Taps the settings action and gives the potty switch once the settings are loaded (stored off for Aarav). */
    private SwitchMaterial openSettings(MainActivity main) {
        main.toolbar.getMenu().findItem(R.id.menu_settings).getActionView().performClick();
        settle();
        SwitchMaterial potty = main.findViewById(R.id.pottyswitch);
        // The check-in-out switch is stored on, so it turning on shows the settings have been
        // loaded.
        waitUntil(() -> ((SwitchMaterial) main.findViewById(R.id.checkswitch)).isChecked());
        return potty;
    }

    /** Each row's header text or notification category, in order. */
    private List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView header = row.findViewById(R.id.header_text);
            // Month headers carry header_text and notification rows do not, so each notification
            // row falls back to its category text.
            out.add((header != null ? header : (TextView) row.findViewById(R.id.category)).getText().toString());
        }
        return out;
    }

    /** Opens a row's options popup, taps the option with this label, and gives the labels offered. */
    private List<String> choose(View row, String option) {
        row.findViewById(R.id.menu_icon).performClick();
        settle();
        // The options popup is the application's most recent popup window, and its items are in a
        // RecyclerView.
        RecyclerView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_items_view);
        List<String> labels = new ArrayList<>();
        // Each item view is itself the label's TextView.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) labels.add(((TextView) row(items, i)).getText().toString());
        View item = row(items, labels.indexOf(option));
        // getX and getY are relative to the list, so this is the item's centre in the list's own
        // coordinates.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The tap is sent to the list as a down and up pair at the same point rather than as
        // performClick on the item, so item handling that works from the list's touch events
        // receives it.
        items.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        return labels;
    }

    private JsonObject notification(String id) {
        // Returns the backend's notification record with this _id; after a delete the test expects
        // null.
        return backend.find("notifications", "_id", id);
    }

    private JsonObject settings(String childId) {
        // Settings records are keyed by childid, not by _id.
        return backend.find("notificationSettings", "childid", childId);
    }
}
