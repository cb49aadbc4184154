/*
 * Shows a school route as a vertical stepper of stops, with driver details, a map link and
 * scheduled and arrival times for each stop, refreshed by pull-to-refresh and by a 30-second poll.
 * Each refresh is a chain of two requests. calApi requests the route with tag "108". notifySuccess
 * keeps the first route in routeDataModel and calls calPickupPointApi with tag "10". That answer
 * sets pickupPoint and triggers setData, which rebuilds the stepper. The stepper calls back
 * createStepContentView and setTiming, which reads routeDataModel, so a route must be stored
 * before the stepper is built; onPause stops the poll and onResume starts it again.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.DriverDetailsAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.interfaces.VerticalStepperForm;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.RouteDataModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextUtils;
import com.lorrelix.kriyo.views.VerticalStepperFormLayout;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteTrackerFragment extends Fragment implements IResult, VerticalStepperForm, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "RouteTrackerFragment";
    /**
     * Route id from the arguments; it goes into both request paths and is passed to the map page.
     */
    String routeid,routetitle;
    /**
     * HTTP status of the last server error, kept in a field so notifyError can test it after the
     * body parse attempt.
     */
    int statuscode;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";
    private static final String ARG_SECTION_ID = "section_id";
    private VerticalStepperFormLayout verticalStepperForm;
    /**
     * First route from the latest route reply; null until one arrives, and setTiming expects it to
     * be set.
     */
    RouteDataModel routeDataModel;
    /**
     * Stepper titles: index 0 is the start ("Start" or the school name), then one title per pickup
     * point in server order.
     */
    ArrayList<String> steps_titles=new ArrayList<>();
    private RecyclerView driversView;
    private DriverDetailsAdapter driverDetailsAdapter;
    private ArrayList<RouteDataModel.DriverDetails> driversList = new ArrayList<>();
    VerticalStepperFormLayout.Builder stepperBuilder;
    private ImageView mapsDisplay;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Latest tracking value: null, "StartTrip", "EndTrip" or a pickup point id, each handled in
     * setData.
     */
    String pickupPoint;
    /**
     * Title handed to the stepper as the current position; "End" once the trip has ended.
     */
    String currentPickupPoint;
    TextView details;
    ImageView imageplus, imageminus;
    /**
     * Name of the pickup point that lists the selected child; it is not reset between refreshes.
     */
    String childPickuppoint;
    private View seperator;
    LinearLayout driverDetails;
    /**
     * Bound to the looper of the thread that builds the fragment, so Timer callbacks posted
     * through it run there rather than on the Timer's own thread.
     */
    final Handler handler = new Handler();
    Timer repeatTask;
    /**
     * Poll period in milliseconds, 30 000.
     */
    int repeatInterval = 1000 * 30;
    Details student;
    Shared sp;

    /**
     * Packs the id, number and title into arguments that onCreate reads back, so getArguments is
     * set when the fragment is created this way.
     */
    public static Fragment newInstance(int sectionNumber, String sectionTitle, String id) {
        RouteTrackerFragment fragment = new RouteTrackerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_ID, id);
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both default to null when the key is absent; a null routeid would still be put into the
        // request paths.
        routetitle = getArguments().getString(ARG_SECTION_TITLE, null);
        routeid = getArguments().getString(ARG_SECTION_ID, null);

        sp = new Shared();
        // Child currently selected in shared preferences; its school id goes into the route
        // request.
        student = sp.getCurrentChiled(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_vertical_stepper_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the host activity's chrome for this page: portrait, drawer locked, bottom
        // navigation, child selector and notification icon hidden, and a centered title; the casts
        // expect the host to be MainActivity.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((TextView) ((MainActivity) getActivity()).toolbar.findViewById(R.id.center_title)).setText("Route Tracker");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        verticalStepperForm = view.findViewById(R.id.vertical_stepper_form);
        driversView = view.findViewById(R.id.drivers_view);

        // A single column, so the grid shows the drivers as a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        driversView.setLayoutManager(gridLayoutManager);
        driverDetailsAdapter = new DriverDetailsAdapter(getActivity(), driversList);
        driversView.setAdapter(driverDetailsAdapter);

        driverDetails = view.findViewById(R.id.details_layout);

        mapsDisplay = view.findViewById(R.id.maps_display);
        // Raises the map button in its parent's drawing order so views that overlap it do not
        // cover it.
        mapsDisplay.bringToFront();

        details = view.findViewById(R.id.details);
        imageplus = view.findViewById(R.id.staffplus);
        imageminus = view.findViewById(R.id.staffminus);
        seperator = view.findViewById(R.id.view);

        // Tapping the label flips whichever of the plus or minus icons is showing, and shows or
        // hides the driver list with it; the icons themselves hold the open or closed state.
        details.setOnClickListener(v -> {
            if (imageplus.getVisibility() == View.VISIBLE) {
                imageplus.setVisibility(View.GONE);
                imageminus.setVisibility(View.VISIBLE);
                driversView.setVisibility(View.VISIBLE);
            } else if (imageminus.getVisibility() == View.VISIBLE) {
                imageplus.setVisibility(View.VISIBLE);
                imageminus.setVisibility(View.GONE);
                driversView.setVisibility(View.GONE);
            }
        });
        imageplus.setOnClickListener(v -> {
            imageplus.setVisibility(View.GONE);
            imageminus.setVisibility(View.VISIBLE);
            driversView.setVisibility(View.VISIBLE);
        });
        imageminus.setOnClickListener(v -> {
            imageminus.setVisibility(View.GONE);
            imageplus.setVisibility(View.VISIBLE);
            driversView.setVisibility(View.GONE);
        });

        // Opens the map for this route; isTripEnd is true only when the last tracking value was
        // "EndTrip", so a null value counts as not ended.
        mapsDisplay.setOnClickListener(v -> {
            MapFragment mapFragment = new MapFragment();
            Bundle bundle = new Bundle();
            bundle.putString("routeId", routeid);

            if (pickupPoint != null && pickupPoint.equals("EndTrip"))
                bundle.putBoolean("isTripEnd", true);
            else
                bundle.putBoolean("isTripEnd", false);

            mapFragment.setArguments(bundle);

            if (getActivity() != null) {
                ((MainActivity) getActivity()).replaceFragment(mapFragment);
            }

        });

        // A swipe calls onRefresh; the spinner is stopped by notifySuccess, notifyError or the
        // offline branch of calApi.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // First load; the timer below also fires at delay 0, so two route requests go out when the
        // view is created.
        calApi();

        // The task only posts calApi to handler and drops any exception it throws, so a failed
        // call does not escape the posted runnable and later ticks still run.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            calApi();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // onPause cancels this Timer, and a cancelled Timer can't be rescheduled: onResume builds a
        // new one.
        repeatTask = new Timer();
        // poll the route every repeatInterval milliseconds
        repeatTask.schedule(doAsynchronousTask, 0, repeatInterval);
    }

    /**
     * Starts a refresh. When online it sends the token-authorised route request, and the reply
     * comes back in notifySuccess or notifyError; when offline it shows the activity's snackbar
     * and stops the spinner. It does nothing once the fragment has no activity, so timer ticks
     * after detach are ignored.
     */
    private void calApi() {
        if (getActivity() != null) {
            try {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    String token = sp.getUserToken(getContext());
                    VolleyService volleyService = new VolleyService(RouteTrackerFragment.this);
                    // Path ends with the school id and then the route id; the tag "108" lets
                    // notifySuccess tell this reply from the pickup one.
                    volleyService.tokenBase(Request.Method.GET, "https://api.tracker.example/Prod/api/Specific_route/" + student.getSchoolid() + "/" + routeid, null, "108", token);
                } else {
                    ((MainActivity) getActivity()).showSnack();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Second step of a refresh, sent only after a route has been parsed; its tag "10" sends the
     * answer to the branch that calls setData.
     */
    private void calPickupPointApi() {
        String token = sp.getUserToken(getContext());
        VolleyService volleyService = new VolleyService(RouteTrackerFragment.this);
        volleyService.tokenBase(Request.Method.GET, "https://api.tracker.example/Prod/api/Tracking_PickupPoint/" + routeid, null, "10", token);
    }

    /**
     * Makes an EditText display-only, with no cursor, focus, selection or key input, and gives it
     * the ash color and the light font.
     */
    public void editTextDisableMode(EditText eventTitle) {
        eventTitle.setCursorVisible(false);
        eventTitle.setLongClickable(false);
        eventTitle.setClickable(false);
        eventTitle.setFocusable(false);
        eventTitle.setFocusableInTouchMode(false);
        eventTitle.setSelected(false);
        eventTitle.setKeyListener(null);

        if (getActivity() != null)
            eventTitle.setTextColor(getActivity().getResources().getColor(R.color.ash));

        TextUtils.textFontLight(getActivity(), eventTitle);

    }


    /**
     * Dispatches on the request tag. A route reply with status true and a non-empty details array
     * keeps element 0 and chains the pickup request; a false status or an empty array ends the
     * chain, and the stepper from the last refresh stays. Replies that arrive after the fragment
     * has lost its activity are dropped.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        if (requestType.equals("108")) {
            MyProgressDialog.dismiss();
            if (getActivity() != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    Boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        JSONArray jsonArray = jsonObject.getJSONArray("details");
                        if (jsonArray.length() > 0) {
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic List type, so Gson builds
                            // RouteDataModel elements rather than maps.
                            Type type = new TypeToken<List<RouteDataModel>>() {
                            }.getType();
                            List<RouteDataModel> list = gson.fromJson(jsonArray.toString(), type);
                            routeDataModel = list.get(0);
                            calPickupPointApi();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestType.equals("10")) {

            if (getActivity() != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    Boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        // A JSON null in details means there is no tracking value yet; setData
                        // then places the position at the first title.
                        if (jsonObject.isNull("details")) {
                            pickupPoint = null;
                        } else {
                            pickupPoint = jsonObject.getString("details");
                        }
                        // The map button appears only after both a route reply and a tracking
                        // reply have succeeded.
                        mapsDisplay.setVisibility(View.VISIBLE);
                        setData(routeDataModel, pickupPoint);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Runs for every tag, dropped replies included, so a successful response always stops the
        // spinner.
        mSwipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Rebuilds the driver list and the stepper from the route and the tracking value. Example: a
     * "Drop" route for school S with points P1 and P2, and a tracking value equal to P2's id,
     * gives titles [S, P1, P2] and the current point "P2".
     */
    private void setData(RouteDataModel routeDataModels, String stPickup) {
        int colorPrimary = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        int primaryDark = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark);
        Shared sp = new Shared();
        // Reads the current child from preferences again rather than using the student field.
        String childID = sp.getCurrentChiled(getActivity()).get_id();
        if (routeDataModels != null) {
            // With an empty driver list the section is hidden, but the adapter keeps the drivers
            // from the last refresh.
            if (routeDataModels.getDriverDetails().size()>0) {
                driversList.clear();
                driversList.addAll(routeDataModels.getDriverDetails());
                driverDetailsAdapter.notifyDataSetChanged();
                driverDetails.setVisibility(View.VISIBLE);
            } else {
                driverDetails.setVisibility(View.GONE);
            }
        }
        if (routeDataModels != null) {
            // Both are cleared first, so each poll replaces the steps instead of adding to them.
            verticalStepperForm.clear();
            steps_titles.clear();

            // Any type other than "Pickup" starts from the current child's school name.
            if (routeDataModels.getType().equals("Pickup")) {
                steps_titles.add("Start");
            } else {


                String school = sp.getCurrentChiled(getActivity()).getSchoolname();
                steps_titles.add(school);
            }
            for (int i = 0; i < routeDataModels.getPickupPoints().size(); i++) {
                steps_titles.add(routeDataModels.getPickupPoints().get(i).getPickuppointName());

                for (int j = 0; j < routeDataModels.getPickupPoints().get(i).getStudents().size(); j++) {
                    // The break leaves only the inner loop, so if several points list the child,
                    // the last of them is kept.
                    if (childID.equals(routeDataModels.getPickupPoints().get(i).getStudents().get(j).get_id())) {
                        childPickuppoint = routeDataModels.getPickupPoints().get(i).getPickuppointName();
                        break;
                    }
                }


            }
            // Null and "StartTrip" both put the position at the first title; an id that matches no
            // pickup point leaves currentPickupPoint at its earlier value.
            if (stPickup == null) {
                currentPickupPoint = steps_titles.get(0);
            } else if (stPickup.equals("EndTrip")) {
                currentPickupPoint = "End";
            } else if (stPickup.equals("StartTrip")) {
                currentPickupPoint = steps_titles.get(0);
            } else {
                for (int i = 0; i < routeDataModels.getPickupPoints().size(); i++) {
                    if (stPickup.equals(routeDataModels.getPickupPoints().get(i).get_id())) {
                        currentPickupPoint = routeDataModels.getPickupPoints().get(i).getPickuppointName();
                        break;
                    }
                }
            }

            // Passes this fragment as both step callbacks, along with the route type and the
            // current and child point names.
            stepperBuilder = VerticalStepperFormLayout.Builder.newInstance(verticalStepperForm, steps_titles, this, this, routeDataModels.getType(), currentPickupPoint, childPickuppoint);
            stepperBuilder.primaryColor(colorPrimary)
                    .primaryDarkColor(primaryDark)
                    .displayBottomNavigation(true)
                    .init();
            seperator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Stops the spinner for any failure. A network error shows the offline snackbar. A server
     * error reads the HTTP status and the body's message field, then logs out on 498 or else shows
     * the message as a toast; other error types only stop the spinner.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            String message = null;
            try {
                // statuscode is read before parsing, so a 498 still logs out when the body isn't
                // JSON. In that case message stays null and no toast appears.
                String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                statuscode = error.networkResponse.statusCode;
                JSONObject errorObj = new JSONObject(responseBody);

                message = errorObj.getString("message");
            } catch (JSONException e) {
            }


            if (getActivity() != null) {
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(RouteTrackerFragment.this);

                } else if (message != null) {
                    // A body without a message key leaves message null, so no toast is shown.
                    AppController.getInstance().setToast(message);


                }


            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stepper callback; every step gets a fresh copy of the same child layout, whatever its
     * number.
     */
    @Override
    public View createStepContentView(int stepNumber) {
        return createChildview(stepNumber);
    }

    /**
     * Fills the time rows of one step. Step 0 is the start title and shows no times; step i shows
     * pickup point i-1. Example: with 3 points, indexes 1 to 3 map to points 0 to 2, and index 4
     * or a negative index hides both rows. It reads routeDataModel, which must already be set.
     */
    @Override
    public void setTiming(int index, LinearLayout linearLayout) {

        TextView schduletime = linearLayout.findViewById(R.id.scheduled_time);
        TextView arrivaltime = linearLayout.findViewById(R.id.arrival_time);


        if (index >= 0 && index <= routeDataModel.getPickupPoints().size()) {

            if (index == 0) {
                schduletime.setVisibility(View.GONE);
                arrivaltime.setVisibility(View.GONE);
            } else {


                // Pickup routes show the pickup time in pink; any other type shows the drop time
                // in blue.
                if (routeDataModel.getType().equals("Pickup")) {
                    schduletime.setTextColor(getContext().getResources().getColor(R.color.pink));

                    // A missing time may come as a Java null or as the text "null"; either one
                    // shows a dash.
                    if (routeDataModel.getPickupPoints().get(index - 1).getPickuppointTime() != null && !routeDataModel.getPickupPoints().get(index - 1).getPickuppointTime().equals("null")) {
                        schduletime.setText("Scheduled Time : " + routeDataModel.getPickupPoints().get(index - 1).getPickuppointTime());
                    } else {
                        schduletime.setText("Scheduled Time : -");
                    }
                } else {
                    schduletime.setTextColor(getContext().getResources().getColor(R.color.blue));
                    if (routeDataModel.getPickupPoints().get(index - 1).getDropTime() != null && !routeDataModel.getPickupPoints().get(index - 1).getDropTime().equals("null")) {
                        schduletime.setText("Scheduled Time : " + routeDataModel.getPickupPoints().get(index - 1).getDropTime());
                    } else {
                        schduletime.setText("Scheduled Time : -");
                    }
                }


                arrivaltime.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

                if (routeDataModel.getPickupPoints().get(index - 1).getArrivalTime() != null && !routeDataModel.getPickupPoints().get(index - 1).getArrivalTime().equals("null")) {
                    // Arrival time is epoch milliseconds held as text, so it must be numeric for
                    // Long.parseLong to accept it.
                    arrivaltime.setText("Arrival Time : " + formatTime(Long.parseLong(routeDataModel.getPickupPoints().get(index - 1).getArrivalTime())));
                } else {
                    arrivaltime.setText("Arrival Time : -");
                }

                schduletime.setVisibility(View.VISIBLE);
                arrivaltime.setVisibility(View.VISIBLE);
            }


        } else {
            schduletime.setVisibility(View.GONE);
            arrivaltime.setVisibility(View.GONE);
        }


    }

    private View createChildview(int stepNumber) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is given, so the root's layout params from the XML are not resolved against a
        // container.
        return inflater.inflate(R.layout.step_child_layout, null, false);
    }

    /**
     * Stops the spinner and the poll when the page leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
        // Stops polling while paused; onResume starts it again.
        if (repeatTask != null) {
            // Nulling the field is how onResume knows polling is stopped.
            repeatTask.cancel();
            repeatTask = null;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Polls again, at once, when the page comes back without a new view.
        if (repeatTask == null && getView() != null) {
            // On first start onViewCreated has already set repeatTask, so this branch only runs
            // after a pause, and getView keeps it from polling without a view.
            repeatTask = new Timer();
            repeatTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        try {
                            calApi();
                        } catch (Exception e) {
                        }
                    });
                }
            }, 0, repeatInterval);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the shared progress dialog before the view goes, as the route reply also does.
        MyProgressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Swipe handler; it runs the same request chain as the poll.
     */
    @Override
    public void onRefresh() {
        calApi();
    }


    /**
     * Formats epoch milliseconds as a 12-hour time with AM/PM in the device's default time zone;
     * for example, a local time of 13:05 gives "01:05 PM". Locale.US keeps the AM/PM markers in
     * English.
     */
    private String formatTime(long time) {
        final SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm aa", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return sdf1.format(calendar.getTime());
    }

    /**
     * Same approach with a two-digit day, the full English month name and a four-digit year.
     */
    private String formatDate(long time) {
        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return sdf1.format(calendar.getTime());
    }
}
