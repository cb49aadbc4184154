/*
 * Tests the route tracker, its live map and the CCTV links by opening drawer entries on a
 * logged-in MainActivity and reading the fragments and views that result. Route data comes from
 * the backend's routes records; tests edit a route's trip object (pickup point, arrivals,
 * position, status) and then trigger a refresh, a poll or a return to the screen, and wait until
 * the change is drawn. Map markers are read from the list returned by MapsStandIn.install(), and
 * map polls are counted from Volley request events tagged "map". The After hook pops the whole
 * back stack so that route pages stop polling before the next test. Route pages are found by
 * matching the pager's current title to a child fragment's section_title argument.
 */
package com.lorrelix.kriyo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.CCTVFragment;
import com.lorrelix.kriyo.fragments.MapFragment;
import com.lorrelix.kriyo.fragments.RouteFragment;
import com.lorrelix.kriyo.fragments.RouteTrackerFragment;
import com.lorrelix.kriyo.fragments.VideoPlayFragment;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.views.VerticalStepperFormLayout;

import device.MapsStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** School bus routes and their live map (R1, R2), and the CCTV links (R3). */
public class TransportTest extends AppTestBase {

    /**
     * _id values of the pickup and drop route records; trip() reads the trip object from the
     * matching record.
     */
    private static final String PICKUP = "7a2b3c4d5e6f700012a1f101";
    private static final String DROP = "7a2b3c4d5e6f700012a1f102";

    /**
     * Set by each test, so the After hook can pop that activity's back stack.
     */
    private MainActivity main;

    /** Leaves the screens, as the app does on its way out, so that the route pages stop polling. */
    @After
    public void leaveTheScreens() {
        // main is null if a test failed before logging in; a null name with
        // POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
        if (main != null) main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Test
    public void theRoutesShowTheirStopsTimesAndStaff() {
        main = login();
        RouteFragment routes = openRoutes(main);
        assertEquals("Route Tracker", main.centerTitle.getText().toString());
        // The drop route is page 0 and the pickup route page 1, which is why openPickup selects
        // index 1.
        assertEquals(2, routes.viewPager.getAdapter().getCount());
        assertEquals("HSR Layout Drop", routes.viewPager.getAdapter().getPageTitle(0));
        assertEquals("HSR Layout Pickup", routes.viewPager.getAdapter().getPageTitle(1));

        View page = openPickup(routes).getView();
        VerticalStepperFormLayout steps = page.findViewById(R.id.vertical_stepper_form);
        // titles skips children without a step_title, so this lists only the steps: "Start" first,
        // then the stops in order.
        assertEquals(List.of("Start", "Agara Lake Gate", "Palm Grove, HSR Layout", "27th Main, Sector 2"), titles(steps));
        // A passed step shows a check mark in place of its number; the next step keeps its number.
        assertEquals("\u2713", text(steps.getChildAt(0), R.id.step_number));
        assertEquals("2", text(steps.getChildAt(1), R.id.step_number));
        assertEquals("Scheduled Time : 08:05 AM", text(steps.getChildAt(1), R.id.scheduled_time));
        // The expected arrival is formatted with clock, which uses the same hh:mm aa pattern as
        // the scheduled time and the JVM's default time zone.
        assertEquals("Arrival Time : " + clock(1717211100000L), text(steps.getChildAt(1), R.id.arrival_time));
        // A stop the bus has not reached yet shows "-" as its arrival time.
        assertEquals("Arrival Time : -", text(steps.getChildAt(2), R.id.arrival_time));
        assertEquals(main.getColor(R.color.step_highlight), ((ColorDrawable) steps.getChildAt(2).getBackground()).getColor());

        RecyclerView staff = page.findViewById(R.id.drivers_view);
        // The staff list stays hidden until the details control is tapped.
        assertEquals(View.GONE, staff.getVisibility());
        page.findViewById(R.id.details).performClick();
        settle();
        assertEquals(View.VISIBLE, staff.getVisibility());
        assertEquals("Ramesh Kumar", text(staff.findViewHolderForAdapterPosition(0).itemView, R.id.driver_name));
        assertEquals("Attendant", text(staff.findViewHolderForAdapterPosition(1).itemView, R.id.driver_designation));

        // the bus reaches the child's stop; the next refresh shows it
        JsonObject trip = trip(PICKUP);
        // The new pickupPoint and the new arrivals key name the same stop, and the arrival is a
        // millisecond string like the other arrivals.
        trip.addProperty("pickupPoint", "7a2b3c4d5e6f700012a1f112");
        trip.getAsJsonObject("arrivals").addProperty("7a2b3c4d5e6f700012a1f112", "1717211700000");
        // onRefresh is called directly, as a swipe would, so this page fetches the trip again.
        tracker(routes).onRefresh();
        // (an earlier poll's answers may still draw the route as it was first)
        waitUntil(() -> "\u2713".equals(text(steps.getChildAt(1), R.id.step_number))
                && ("Arrival Time : " + clock(1717211700000L)).equals(text(steps.getChildAt(2), R.id.arrival_time)));
    }

    @Test
    public void aRoutePageKeepsPollingAfterTheAppComesBack() {
        main = login();
        RouteFragment routes = openRoutes(main);
        View page = openPickup(routes).getView();
        VerticalStepperFormLayout steps = page.findViewById(R.id.vertical_stepper_form);
        // the parent leaves the app briefly; meanwhile the bus reaches the child's stop
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The trip is changed only while the activity is paused, so the new arrival can appear
        // only if polling starts again after the resume.
        JsonObject trip = trip(PICKUP);
        trip.addProperty("pickupPoint", "7a2b3c4d5e6f700012a1f112");
        trip.getAsJsonObject("arrivals").addProperty("7a2b3c4d5e6f700012a1f112", "1717211700000");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // callActivityOnResume calls onResume but not onPostResume, so the latter is called by
        // reflection to complete the return as on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "onPostResume");
        waitUntil(() -> ("Arrival Time : " + clock(1717211700000L)).equals(text(steps.getChildAt(2), R.id.arrival_time)));

        // pulled with no network, the page says so and stops its spinner
        offline();
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_container);
        pull(swipe);
        // After a pull with no network the refresh spinner must already be stopped.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theMapFollowsTheBusAndAnEndedTripSaysSo() throws Exception {
        // Installed before login, so it is in place when the map screen is created; the returned
        // marker list grows as markers are placed.
        List<LatLng> markers = MapsStandIn.install().markers;
        main = login();
        RouteFragment routes = openRoutes(main);
        View page = openPickup(routes).getView();
        page.findViewById(R.id.maps_display).performClick();
        settle();
        assertTrue(top(main) instanceof MapFragment);
        waitUntil(() -> markers.size() == 1);
        // The first marker is the bus position stored in the trip.
        assertEquals(new LatLng(12.9105, 77.6450), markers.get(0));

        // polled every mapGetInterval seconds (10 for this child)
        JsonObject trip = trip(PICKUP);
        // The position is stored as strings, in the same form as the trip's other fields.
        trip.addProperty("lat", "12.9121");
        trip.addProperty("lng", "77.6389");
        // Advancing the looper ten seconds of simulated time reaches the next scheduled poll.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> markers.size() == 2);
        assertEquals(new LatLng(12.9121, 77.6389), markers.get(1));

        // back on the route, rebuilt; once the trip ends, its map says so
        trip.addProperty("status", "Ended");
        main.onBackPressed();
        settle();
        View route = tracker(routes).getView();
        VerticalStepperFormLayout steps = route.findViewById(R.id.vertical_stepper_form);
        // The child count is checked first so that getChildAt(3) is not null while the steps are
        // still being added.
        waitUntil(() -> steps.getChildCount() > 3 && "\u2713".equals(text(steps.getChildAt(3), R.id.step_number)));
        route.findViewById(R.id.maps_display).performClick();
        settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof TextWithSingleButtonPopup && alert.isShowing());
        assertEquals("Trip is ended", text(alert.getWindow().getDecorView(), R.id.popup_text));
        ((Button) alert.findViewById(R.id.popup_btn)).performClick();
        settle();
        // Closing the popup leaves the route screen on top; no map fragment is opened for an ended
        // trip.
        assertTrue(top(main) instanceof RouteFragment);
    }

    @Test
    public void theMapBackFromAnotherScreenPollsOnlyOnce() throws Exception {
        List<LatLng> markers = MapsStandIn.install().markers;
        main = login();
        View page = openPickup(openRoutes(main)).getView();
        page.findViewById(R.id.maps_display).performClick();
        settle();
        waitUntil(() -> markers.size() == 1);
        // A one-element array works as a counter that the listener lambda can change.
        int[] polls = {0};
        // The listener is added after the first marker, so the poll that drew it is not counted;
        // only queued requests tagged "map" are counted.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && "map".equals(request.getTag())) polls[0]++;
        });
        // Opening Help puts another screen over the map, and back returns to the map.
        openDrawerItem(main, R.id.nav_help);
        main.onBackPressed();
        settle();
        assertTrue(top(main) instanceof MapFragment);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the map shown again polls at once, then every 10 s
        assertEquals(2, polls[0]);
    }

    @Test
    public void routesFirstOpenedWithNoNetworkAreFetchedWhenTheScreenIsBack() {
        main = login();
        offline();
        // openRoutes is not used here, because its wait needs the pager adapter or the empty
        // layout and neither can be relied on without a network.
        openDrawerItem(main, R.id.nav_route_tracker);
        RouteFragment routes = (RouteFragment) top(main);
        // online again, the parent looks at another screen and comes back
        online();
        // Leaving for Help and coming back is what should trigger the fetch of the routes that
        // failed earlier.
        openDrawerItem(main, R.id.nav_help);
        main.onBackPressed();
        settle();
        waitUntil(() -> routes.viewPager.getAdapter() != null);
        assertEquals(2, routes.viewPager.getAdapter().getCount());
    }

    @Test
    public void aTripNotStartedYetSaysSoOnTheMap() throws Exception {
        List<LatLng> markers = MapsStandIn.install().markers;
        main = login();
        RouteFragment routes = openRoutes(main);
        // No page is selected, so the current page is page 0, the drop route, as the next
        // assertion confirms.
        View page = tracker(routes).getView();
        waitUntil(() -> page.findViewById(R.id.maps_display).getVisibility() == View.VISIBLE);
        assertEquals("HSR Layout Drop", routes.viewPager.getAdapter().getPageTitle(routes.viewPager.getCurrentItem()));
        assertEquals("Sunny Meadows Preschool", text(((ViewGroup) page.findViewById(R.id.vertical_stepper_form)).getChildAt(0), R.id.step_title));
        page.findViewById(R.id.maps_display).performClick();
        // The wait is for the popup instead of a fixed settle, since the trip status has to be
        // fetched before it appears.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TextWithSingleButtonPopup);
        assertEquals("Driver didn't start the trip yet!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.popup_text));
        // No marker is placed when the trip has not started.
        assertEquals(0, markers.size());
    }

    @Test
    public void aChildWithNoBusSaysSo() {
        for (JsonElement r : backend.list("routes")) {
            // Every pickup point of every route gets an empty students array, so the logged-in
            // child is on no route.
            for (JsonElement p : r.getAsJsonObject().getAsJsonArray("PickupPoints")) p.getAsJsonObject().add("students", new JsonArray());
        }
        main = login();
        RouteFragment routes = openRoutes(main);
        waitUntil(() -> routes.getView().findViewById(R.id.empty_content_lay).getVisibility() == View.VISIBLE);
        assertEquals("Aarav is not using school transport", text(routes.getView(), R.id.text_2));
    }

    @Test
    public void cameraLinksPlayByProgramWhenTheChildIsCheckedIn() {
        main = login();
        RecyclerView links = openCctv(main).getView().findViewById(R.id.links_view);
        assertEquals("CCTV View", main.centerTitle.getText().toString());
        // Nursery: its play area; Playgroup: the classroom (the sand pit is closed to parents)
        assertEquals(List.of("Nursery", "Nursery Play Area", "Playgroup", "Playgroup Classroom"), rows(links));

        // Row 1 is the Nursery link; the popup below shows that the link does not play while the
        // child's attendance is not IN.
        row(links, 1).findViewById(R.id.link_text).performClick();
        settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Aarav's attendance status is not IN", text(alert.getWindow().getDecorView(), R.id.popup_text));
        ((Button) alert.findViewById(R.id.popup_btn)).performClick();

        // Row 3 is the Playgroup link, which is expected to play and open VideoPlayFragment.
        row(links, 3).findViewById(R.id.link_text).performClick();
        settle();
        VideoPlayFragment player = (VideoPlayFragment) top(main);
        // The video URL is built on the backend's base URL, and the WebView is expected to load
        // it.
        assertEquals(backend.baseUrl() + "/cctv/playgroup_classroom.mp4", shadowOf((WebView) player.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        // The toolbar title becomes the label of the link being played.
        assertEquals("Playgroup Classroom", main.centerTitle.getText().toString());
    }

    @Test
    public void aSchoolWithoutCamerasSaysSo() {
        // Setting CCTVview to "0" on the first school record turns off streaming for that school.
        backend.list("schools").get(0).getAsJsonObject().addProperty("CCTVview", "0");
        main = login();
        View view = openCctv(main).getView();
        waitUntil(() -> view.findViewById(R.id.default_text).getVisibility() == View.VISIBLE);
        assertEquals("School has not configured CCTVs for live streaming", text(view, R.id.default_text));
    }

    // ---- helpers ----

    private void openDrawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Settling lets the fragment transaction run, so top(main) returns the new screen.
        settle();
    }

    private RouteFragment openRoutes(MainActivity main) {
        openDrawerItem(main, R.id.nav_route_tracker);
        RouteFragment routes = (RouteFragment) top(main);
        // The route screen either fills its pager or shows the empty layout, so the wait accepts
        // both.
        waitUntil(() -> routes.viewPager.getAdapter() != null
                || routes.getView().findViewById(R.id.empty_content_lay).getVisibility() == View.VISIBLE);
        settle();
        return routes;
    }

    /** The pickup route's page, once its stops and the bus's stop are drawn. */
    private RouteTrackerFragment openPickup(RouteFragment routes) {
        // Index 1 is the pickup route.
        routes.viewPager.setCurrentItem(1);
        settle();
        RouteTrackerFragment tracker = tracker(routes);
        // maps_display turns visible only after the page's stops and the bus's stop are drawn.
        waitUntil(() -> tracker.getView().findViewById(R.id.maps_display).getVisibility() == View.VISIBLE);
        settle();
        return tracker;
    }

    /** The route page on show. */
    private RouteTrackerFragment tracker(RouteFragment routes) {
        // Pages are found by title rather than by position, because the child fragment list is not
        // in a fixed order relative to the pager.
        String title = routes.viewPager.getAdapter().getPageTitle(routes.viewPager.getCurrentItem()).toString();
        for (Fragment f : routes.getChildFragmentManager().getFragments()) {
            if (title.equals(f.getArguments().getString("section_title"))) return (RouteTrackerFragment) f;
        }
        // Fails the test when no child fragment carries the current page's title.
        throw new AssertionError("no page " + title);
    }

    private CCTVFragment openCctv(MainActivity main) {
        openDrawerItem(main, R.id.nav_cctv);
        CCTVFragment cctv = (CCTVFragment) top(main);
        RecyclerView links = cctv.getView().findViewById(R.id.links_view);
        // A school without cameras shows default_text instead of links, so the wait accepts
        // either.
        waitUntil(() -> links.getAdapter().getItemCount() > 0 || cctv.getView().findViewById(R.id.default_text).getVisibility() == View.VISIBLE);
        settle();
        return cctv;
    }

    private JsonObject trip(String route) {
        // Returns the trip object held in the backend's route record, so changes made to it are
        // what the next request sees.
        return backend.find("routes", "_id", route).getAsJsonObject("trip");
    }

    private static List<String> titles(VerticalStepperFormLayout steps) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < steps.getChildCount(); i++) {
            // Only children with a step_title count as steps; any other children are skipped.
            TextView title = steps.getChildAt(i).findViewById(R.id.step_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The texts of a sectioned list: program headers and link labels. */
    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Program header rows carry prg_name; link rows fall back to link_text.
            rows.add(text(row, row.findViewById(R.id.prg_name) != null ? R.id.prg_name : R.id.link_text));
        }
        return rows;
    }

    private static String clock(long millis) {
        // hh is the 12-hour hour and aa the AM/PM marker in Locale.US, giving text like "08:05 AM"
        // in the JVM's default time zone.
        return new SimpleDateFormat("hh:mm aa", Locale.US).format(new Date(millis));
    }
}
