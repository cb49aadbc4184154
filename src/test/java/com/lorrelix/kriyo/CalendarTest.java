/*
 * Tests the Calendar tab: one page per program in a view pager, each page's event list with its
 * All, Events and Holidays filters, the event and holiday detail screens, and the message shown
 * when a filter has nothing to show. Before each test the default time zone is set to Asia/Kolkata
 * and after it the earlier zone is put back, because the app formats the seeded times in the
 * default zone. The helpers chain together: openCalendar gives the CalendarMain fragment, page
 * finds the child fragment for the tab on show, list waits until that page's events are drawn, and
 * titles reads them in order.
 */
package com.lorrelix.kriyo;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.CalendarMain;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.fragments.View_Event_fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar tab (C1, C2). */
public class CalendarTest extends AppTestBase {

    /**
     * Holds the default zone found before the test, so that backHome can put it back.
     */
    private TimeZone zone;

    /** The parents and the school are in India; the seeded times are Indian ones. */
    @Before
    public void inIndia() {
        zone = TimeZone.getDefault();
        // Event times are formatted in the default zone, so a text such as "09:00 AM - 12:00 PM"
        // depends on this setting.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void backHome() {
        // Restoring the zone keeps this class's setting from reaching tests that run after it.
        TimeZone.setDefault(zone);
    }

    @Test
    public void theCalendarTabShowsEachProgramsEventsByDayWithTheFilters() {
        MainActivity main = login();
        CalendarMain calendar = openCalendar(main);
        // Page titles come from the program names, Nursery first and Playgroup second, and page()
        // matches fragments against them.
        assertEquals("Nursery", calendar.viewPager.getAdapter().getPageTitle(0));
        assertEquals("Playgroup", calendar.viewPager.getAdapter().getPageTitle(1));
        // The first page lists the Nursery program's events in this order, holidays and events
        // mixed.
        assertEquals(List.of("Orientation for parents", "Independence Day", "Diwali break", "Field trip to the zoo"), titles(list(calendar)));

        // list() looks up the page on show each time, so after this switch it returns the
        // Playgroup page's list.
        calendar.viewPager.setCurrentItem(1);
        RecyclerView playgroup = list(calendar);
        assertEquals(List.of("Independence Day", "Sports day", "Parent-teacher meeting", "Diwali break"), titles(playgroup));
        // A holiday row shows "All Day" instead of a time range.
        assertEquals("All Day", text(row(playgroup, 0), R.id.item_time));
        assertEquals("20 Sep 2025", text(row(playgroup, 1), R.id.event_date));
        assertEquals("09:00 AM - 12:00 PM", text(row(playgroup, 1), R.id.item_time));
        assertEquals(View.GONE, row(playgroup, 2).findViewById(R.id.event_date).getVisibility());

        View page = page(calendar).getView();
        // The filter changes the contents of the same RecyclerView in place, so the playgroup
        // variable still points at the shown list.
        page.findViewById(R.id.Events).performClick();
        assertEquals(List.of("Sports day", "Parent-teacher meeting"), titles(playgroup));
        // A selected filter card takes the color_secondary background, checked here on the Events
        // card.
        int selected = main.getResources().getColor(R.color.color_secondary);
        assertEquals(selected, ((CardView) page.findViewById(R.id.Events)).getCardBackgroundColor().getDefaultColor());
        page.findViewById(R.id.holidays).performClick();
        assertEquals(List.of("Independence Day", "Diwali break"), titles(playgroup));
        // All brings back all four Playgroup events.
        page.findViewById(R.id.all).performClick();
        assertEquals(4, playgroup.getAdapter().getItemCount());
    }

    @Test
    public void anEventShowsItsDetailsAndAttachments() {
        MainActivity main = login();
        CalendarMain calendar = openCalendar(main);
        calendar.viewPager.setCurrentItem(1);
        // Row 1 of the Playgroup list is an event, so tapping it opens View_Event_fragment instead
        // of the holiday layout.
        row(list(calendar), 1).performClick();
        settle();
        View v = ((View_Event_fragment) top(main)).getView();
        assertEquals("Event Details", main.centerTitle.getText().toString());
        // The type letter "E" marks an event on the details screen.
        assertEquals("E", text(v, R.id.item_type_char));
        assertEquals("Sports day", text(v, R.id.item_title));
        assertEquals("School ground, 14 Lake View Road", text(v, R.id.item_location));
        assertEquals("20-Sep-2025", text(v, R.id.tx_start_date));
        assertEquals("09:00 AM", text(v, R.id.tx_start_time));
        assertEquals("12:00 PM", text(v, R.id.tx_end_time));
        assertTrue(text(v, R.id.item_details).startsWith("Races and games"));
        GridView photos = v.findViewById(R.id.attach_list_photos);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals("sports_day_schedule.pdf", text(row(v.findViewById(R.id.attach_list_others), 0), R.id.pdftext));
        // Tapping the first photo opens ImageExtractFragment, which gets every photo of the event,
        // not just the tapped one.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        settle();
        // The "images" argument carries both photos of the event.
        assertEquals(2, top(main).getArguments().getStringArrayList("images").size());
        assertTrue(top(main) instanceof ImageExtractFragment);

        // Two backs: the first closes the image viewer, the second the event details.
        main.onBackPressed();
        main.onBackPressed();
        settle();
        // The Playgroup page is selected again before its list is read, so row 0 is its holiday.
        calendar.viewPager.setCurrentItem(1);
        row(list(calendar), 0).performClick();
        settle();
        View holiday = top(main).getView();
        assertEquals("Holiday Details", main.centerTitle.getText().toString());
        assertEquals("15-Aug-2025", text(holiday, R.id.tx_start_date));
        // A holiday hides its start time and its location, while its date stays shown.
        assertEquals(View.GONE, holiday.findViewById(R.id.tx_start_time).getVisibility());
        assertEquals(View.GONE, holiday.findViewById(R.id.item_location).getVisibility());
    }

    @Test
    public void aFilterWithNothingToShowSaysSo() {
        // The Holidays events are gathered first and removed afterwards, so the list is not
        // changed while it is being iterated.
        List<JsonElement> holidays = new ArrayList<>();
        for (JsonElement e : backend.list("school_events")) {
            if (e.getAsJsonObject().get("eventType").getAsString().equals("Holidays")) holidays.add(e);
        }
        // The events are removed before login, so the app never loads any holiday.
        holidays.forEach(backend.list("school_events")::remove);
        MainActivity main = login();
        CalendarMain calendar = openCalendar(main);
        // The call waits for the events to load; the other filters still have events, so the wait
        // ends.
        list(calendar);
        View page = page(calendar).getView();
        page.findViewById(R.id.holidays).performClick();
        // With nothing to show, the list is hidden and the empty layout with the filter's own
        // message is shown.
        assertEquals(View.GONE, page.findViewById(R.id.calender_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_content_lay).getVisibility());
        assertEquals("Holidays are yet to be added by the school!", text(page, R.id.text_2));
    }

    // ---- helpers ----

    /** Runs the main looper, frames included, for a moment of its clock. */

    private CalendarMain openCalendar(MainActivity main) {
        // Selecting the tab through bnve runs the same handler as a tap on the bottom bar.
        main.bnve.setSelectedItemId(R.id.tab_calendar);
        settle();
        return (CalendarMain) top(main);
    }

    /** The program page on show in the Calendar tab. */
    private Fragment page(CalendarMain calendar) {
        // The title of the current page is the key used to find its fragment.
        String title = calendar.viewPager.getAdapter().getPageTitle(calendar.viewPager.getCurrentItem()).toString();
        for (Fragment f : calendar.getChildFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so a page that is not created is never
            // returned.
            if (f.getView() != null && title.equals(f.getArguments().getString("section_title"))) return f;
        }
        // Fails the test when no fragment with a view carries this title.
        throw new AssertionError("no page " + title);
    }

    /** The event list of the page on show, once the stand-in's answer is drawn. */
    private RecyclerView list(CalendarMain calendar) {
        // Settling first lets a page switch finish before the page is looked up.
        settle();
        RecyclerView list = page(calendar).getView().findViewById(R.id.calender_view);
        // Waits for at least one event, so a page that stays empty holds the test here until the
        // wait gives up.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // A second settle lets the rows lay out, since row() reads views by position.
        settle();
        return list;
    }

    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads item_title from each adapter position, in the order the list shows them.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.item_title));
        return titles;
    }

}
