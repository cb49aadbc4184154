/*
 * Fetches the school's calendar entries for one program and shows them in a list that three cards
 * filter: all entries, events only, or holidays only. On first view creation onViewCreated sends a
 * GET through VolleyService tagged "900". notifySuccess hands the returned "details" array to
 * SortDataAsync, which parses it with Gson, drops birthdays, groups entries by local calendar day,
 * and fills allList, eventsList and holidaysList in ascending day order. onPostExecute then calls
 * setData, which renders whichever filter selType names. The three lists, selType and initCount
 * are shared between the background task, the card handlers, swipe-to-refresh and later view
 * rebuilds, which reuse the filled lists instead of fetching again.
 */
package com.lorrelix.kriyo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.NewCalendarAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.EventModel;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.LinearLayoutManagerWithSmoothScroller;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so VolleyService reports results through notifySuccess and notifyError, and
 * OnRefreshListener so a swipe calls onRefresh.
 */
public class CalendersFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {

    /**
     * firstMsg1 is the empty-state text for the all and events filters and after any request
     * error; firstMsg2 is used only when the holidays filter is empty.
     */
    String firstMsg1 = "Events are yet to be added by the school!", firstMsg2 = "Holidays are yet to be added by the school!";

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";
    Shared sp;
    String Title;
    String pgrNameNoSpace;
    Details student;
    private CardView all, events, holidays;
    private TextView allTextHeader, allTextMain, eventsTextHeader, eventsTextMain,
            holidaysTextHeader, holidaysTextMain, emptyTxt2;
    private RecyclerView calenderView;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LinearLayout emptyContentLay;

    /**
     * Holds "all", "event" or "holiday", the three values setData switches on; a card click sets
     * it before rendering so a later fetch or view rebuild keeps showing the same filter.
     */
    private String selType = "all";
    int statuscode;
    NewCalendarAdapter adapter;

    /**
     * Stays 0 until setData first runs; onViewCreated uses it to choose between sending the
     * request and re-rendering the lists this instance already holds.
     */
    int initCount = 0;

    /**
     * Filled only by SortDataAsync: allList gets every non-birthday entry, and the other two get
     * the subsets whose type is exactly "Holidays" or "Events", all in the same day order.
     */
    ArrayList<EventModel> holidaysList = new ArrayList<>();
    ArrayList<EventModel> eventsList = new ArrayList<>();
    ArrayList<EventModel> allList = new ArrayList<>();

    /**
     * The title becomes the program-name segment of the request path, and the student is stored
     * under "userdata" and read back in onViewCreated.
     */
    public static CalendersFragment newInstance(int Number, String title, Details student) {
        CalendersFragment fragment = new CalendersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, Number);
        args.putString(ARG_SECTION_TITLE, title);
        args.putParcelable("userdata", student);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = new Shared();
        if (getArguments() != null) {
            Title = getArguments().getString(ARG_SECTION_TITLE);
            String pgrName = Title;
            // URLEncoder produces form encoding, where a space becomes '+'; replacing '+' with %20
            // makes the value usable as a path segment, e.g. "Grade 1" -> "Grade+1" ->
            // "Grade%201".
            String encodedPgrName = URLEncoder.encode(pgrName);
            pgrNameNoSpace = encodedPgrName.replaceAll("\\+", "%20");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calenders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            student = getArguments().getParcelable("userdata");
        }

        all = view.findViewById(R.id.all);
        allTextHeader = view.findViewById(R.id.all_text_header);
        allTextMain = view.findViewById(R.id.all_text_main);

        events = view.findViewById(R.id.Events);
        eventsTextHeader = view.findViewById(R.id.Events_text_header);
        eventsTextMain = view.findViewById(R.id.Events_text_main);

        holidays = view.findViewById(R.id.holidays);
        holidaysTextHeader = view.findViewById(R.id.holidays_text_header);
        holidaysTextMain = view.findViewById(R.id.holidays_text_main);

        calenderView = view.findViewById(R.id.calender_view);
        calenderView.setHasFixedSize(true);
        calenderView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));

        emptyContentLay = view.findViewById(R.id.empty_content_lay);

        emptyTxt2 = view.findViewById(R.id.text_2);
        emptyTxt2.setText(firstMsg1);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // A tap opens View_Event_fragment only when the position is not -1 and the entry type is
        // "Events" or "Holidays"; the program title and the tapped EventModel go in its arguments.
        adapter = new NewCalendarAdapter(getActivity(), new NewCalendarAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, EventModel cm) {
                if (pos != -1 && cm != null) {
                    if (cm.getEventType().equals("Events") || cm.getEventType().equals("Holidays")) {
                        View_Event_fragment event_fragment = new View_Event_fragment();
                        Bundle args = new Bundle();
                        args.putString("programname", Title);
                        args.putParcelable("event", cm);
                        event_fragment.setArguments(args);
                        ((MainActivity) getActivity()).replaceFragment(event_fragment);
                    }
                }
            }

        });
        calenderView.setAdapter(adapter);

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selType = "all";
                allclicked();
            }
        });

        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selType = "event";
                eventclicked();

            }
        });
        holidays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selType = "holiday";
                holidayclicked();
            }
        });

        sp = new Shared();


        // First creation: highlight the all card and request the data, or show the snackbar when
        // offline. Later rebuilds skip the request and render the cached lists with the saved
        // filter.
        if (initCount == 0) {
            setTextunselect(events, eventsTextHeader, eventsTextMain);
            setTextunselect(holidays, holidaysTextHeader, holidaysTextMain);
            setTextselect(all, allTextHeader, allTextMain);
            String token = sp.getUserToken(getActivity());
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                new VolleyService(this).tokenBase(Request.Method.GET, "https://api.school-app.example/Prod/api/School_Events/" + student.getSchoolid() + "/" + pgrNameNoSpace, null, "900", token);

            } else
                ((MainActivity) getActivity()).showSnack();
        } else {
            setData();
        }
    }


    /**
     * Bumps initCount once, so any later onViewCreated on this instance takes the re-render path
     * instead of fetching.
     */
    private void setData() {
        if (initCount == 0)
            ++initCount;
        switch (selType) {
            case "all":
                allclicked();
                break;
            case "event":
                eventclicked();
                break;
            case "holiday":
                holidayclicked();
                break;
        }
    }


    @Override
    public void notifySuccess(String requestType, Object response) {

        // Only request type "900" is handled. The refresh spinner stops first; when "status" is
        // false the lists and screen keep their previous content, and a malformed response is only
        // logged.
        if (requestType.equals("900")) {
            mSwipeRefreshLayout.setRefreshing(false);
            JSONObject jsonObject = (JSONObject) response;
            try {
                if (jsonObject.getBoolean("status")) {
                    JSONArray eventlist = jsonObject.getJSONArray("details");
                    // The array goes to the task as a JSON string so that Gson parsing and
                    // grouping run off the main thread.
                    new SortDataAsync().execute(eventlist.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground rebuilds the three shared lists on a worker thread; onPostExecute runs on the
     * main thread afterwards and pushes them to the adapter through setData.
     */
    private class SortDataAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            Gson gson = new Gson();
            Type listEventsType = new TypeToken<List<EventModel>>() {
            }.getType();

            ArrayList<EventModel> eventModels = gson.fromJson(params[0], listEventsType);

            // Keys are local midnight in milliseconds, values are that day's entries in response
            // order.
            Map<Long, ArrayList<EventModel>> eventList = new HashMap<>();

            holidaysList.clear();
            eventsList.clear();
            allList.clear();


            // Birthday entries are skipped. An entry joins an existing day bucket when sameDayKey
            // finds a key on the same calendar date; otherwise it starts a new bucket keyed by its
            // own midnight.
            for (EventModel model : eventModels) {
                if (!model.getEventType().equals("Birthdays")) {
                    if (eventList.isEmpty()) {
                        ArrayList<EventModel> eventModel = new ArrayList<>();
                        eventModel.add(model);
                        eventList.put(getStartOfDayInMilli(model.getStarts()), eventModel);

                    } else {
                        long dayKey = sameDayKey(model.getStarts(), eventList);

                        // sameDayKey returns 0 when no key shares the entry's date.
                        if (dayKey != 0) {
                            eventList.get(dayKey).add(model);
                        } else {
                            ArrayList<EventModel> eventModel = new ArrayList<>();
                            eventModel.add(model);
                            eventList.put(getStartOfDayInMilli(model.getStarts()), eventModel);
                        }
                    }
                }
            }

            if (eventList.size() > 0) {
                Set<Long> keys = eventList.keySet();
                // Copying the keys into a TreeSet orders the days ascending, so the lists run from
                // the earliest day to the latest while entries within a day keep their response
                // order.
                TreeSet<Long> Sortedkey = new TreeSet<Long>(keys);
                for (Long key : Sortedkey) {
                    ArrayList<EventModel> tempList = eventList.get(key);
                    allList.addAll(tempList);
                    for (EventModel dayEvent : tempList) {
                        // Types other than "Holidays" and "Events" appear only in allList.
                        switch (dayEvent.getEventType()) {
                            case "Holidays":
                                holidaysList.add(dayEvent);
                                break;
                            case "Events":
                                eventsList.add(dayEvent);
                                break;
                        }
                    }
                }
            }
            // The return value is unused; results travel through the three fields.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            setData();
        }
    }


    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Any failure hides the list and shows firstMsg1 whatever the current filter, but the
        // three lists are not cleared, so tapping a card afterwards shows the data from the last
        // successful load.
        MyProgressDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);

        calenderView.setVisibility(View.GONE);
        emptyTxt2.setText(firstMsg1);
        emptyContentLay.setVisibility(View.VISIBLE);
        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            // For a ServerError, status 498 calls calAPILogout on the activity; other server
            // codes, and error types other than NetworkError, only leave the empty state visible.
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 498) {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).calAPILogout(this);
            }
        }
    }


    @Override
    public void onRefresh() {
        // Refresh needs an attached activity and a student; offline it shows the snackbar and
        // stops the spinner itself because no callback will arrive.
        if (getActivity() != null) {
            if (student != null) {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    String token = sp.getUserToken(getContext());
                    new VolleyService(this).tokenBase(Request.Method.GET, "https://api.school-app.example/Prod/api/School_Events/" + student.getSchoolid() + "/" + pgrNameNoSpace, null, "900", token);
                } else {
                    ((MainActivity) getActivity()).showSnack();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), "Calendar Summary", getActivity().getClass().getSimpleName());
    }

    /**
     * Shows a card as unselected with a white background and black text. It does nothing while the
     * fragment is detached, because the colors come from the activity's resources.
     */
    public void setTextunselect(CardView cardview, TextView textview, TextView textview2) {
        if (getActivity() != null) {
            cardview.setCardBackgroundColor(getActivity().getResources().getColor(R.color.white));
            textview.setTextColor(getActivity().getResources().getColor(R.color.black));
            textview2.setTextColor(getActivity().getResources().getColor(R.color.black));
        }
    }

    /**
     * Shows a card as selected with the secondary background color and white text, with the same
     * attached-activity guard.
     */
    public void setTextselect(CardView cardview, TextView textview, TextView textview2) {
        if (getActivity() != null) {
            cardview.setCardBackgroundColor(getActivity().getResources().getColor(R.color.color_secondary));
            textview.setTextColor(getActivity().getResources().getColor(R.color.white));
            textview2.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyProgressDialog.dismiss();
    }

    /**
     * The progress dialog is shown and dismissed within this one call. The data is handed to the
     * adapter first, then the list or the empty text is shown, and a non-empty list is scrolled to
     * the current date.
     */
    private void allclicked() {
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        setTextselect(all, allTextHeader, allTextMain);
        setTextunselect(events, eventsTextHeader, eventsTextMain);
        setTextunselect(holidays, holidaysTextHeader, holidaysTextMain);
        adapter.setData(allList);

        if (allList.size() > 0) {

            calenderView.setVisibility(View.VISIBLE);
            emptyContentLay.setVisibility(View.GONE);
            setSmoothScroll(allList);
        } else {
            calenderView.setVisibility(View.GONE);
            emptyContentLay.setVisibility(View.VISIBLE);
            emptyTxt2.setText(firstMsg1);
        }
        MyProgressDialog.dismiss();
    }

    private void eventclicked() {
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        setTextselect(events, eventsTextHeader, eventsTextMain);
        setTextunselect(holidays, holidaysTextHeader, holidaysTextMain);
        setTextunselect(all, allTextHeader, allTextMain);
        adapter.setData(eventsList);
        if (eventsList.size() > 0) {

            calenderView.setVisibility(View.VISIBLE);
            emptyContentLay.setVisibility(View.GONE);
            setSmoothScroll(eventsList);
        } else {
            calenderView.setVisibility(View.GONE);
            emptyTxt2.setText(firstMsg1);
            emptyContentLay.setVisibility(View.VISIBLE);
        }
        MyProgressDialog.dismiss();
    }

    private void holidayclicked() {
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        setTextselect(holidays, holidaysTextHeader, holidaysTextMain);
        setTextunselect(events, eventsTextHeader, eventsTextMain);
        setTextunselect(all, allTextHeader, allTextMain);
        adapter.setData(holidaysList);
        if (holidaysList.size() > 0) {

            calenderView.setVisibility(View.VISIBLE);
            emptyContentLay.setVisibility(View.GONE);
            setSmoothScroll(holidaysList);
        } else {
            calenderView.setVisibility(View.GONE);
            emptyTxt2.setText(firstMsg2);
            emptyContentLay.setVisibility(View.VISIBLE);
        }
        MyProgressDialog.dismiss();
    }

    /**
     * Scans from the end for the last entry whose start is at or before now. Because the lists are
     * in ascending day order, this lands on the most recent past or current entry. With starts on
     * days 1, 2 and 5 and today being day 3, it scrolls to index 1; if every entry is in the
     * future, no scroll happens.
     */
    private void setSmoothScroll(ArrayList<EventModel> tempList) {

        if (calenderView != null) {
            Date date = new Date();
            for (int i = tempList.size() - 1; i > -1; i--) {
                if (date.getTime() >= Long.parseLong(tempList.get(i).getStarts())) {
                    calenderView.getLayoutManager().scrollToPosition(i);
                    break;
                }
            }
        }
    }

    //Get the start of the day (midnight) from the milliseconds.
    private long getStartOfDayInMilli(String dayInMilli) {

        // Uses the default time zone, so an entry starting at 14:30 maps to 00:00:00.000 of that
        // local day.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(Long.parseLong(dayInMilli));
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }
    //Return the map key that falls on the same day, or 0 if there is none
    private long sameDayKey(String dayInMilli, Map<Long, ArrayList<EventModel>> eventList) {
        // Walks the keys in ascending order and compares each key's "dd MMM yyyy" text with that
        // of the entry's start, returning the first key on the same local date.
        for (long day_in_milli : new TreeSet<Long>(eventList.keySet())) {
            if (formatDate(day_in_milli).equals(formatDate(Long.parseLong(dayInMilli)))) {
                return day_in_milli;
            }
        }
        return 0;
    }
    //Format date to compare two dates

    private String formatDate(long dates) {
        // Locale.US fixes the month names, so two instants give equal strings exactly when they
        // fall on the same local calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dates);
        return sdf.format(c.getTime());
    }

}
