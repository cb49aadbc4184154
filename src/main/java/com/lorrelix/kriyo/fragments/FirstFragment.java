/*
 * Shows a child's activity feed as a paged list grouped by day under date headers, with filters
 * for activity type and time period. loadActivities turns the period spinner into a millisecond
 * range and the type spinner into an endpoint, then sends a Volley request tagged "405" for the
 * first page or "406" for later pages. notifySuccess checks the reply, and setData merges each
 * page into the day-keyed map and rebuilds mList for SummaryAdapter. Scrolling the parent
 * NestedScrollView to the end raises currentPage through onLoadMore, up to TOTAL_PAGES. Each path
 * that restarts the feed (spinner choice, pull to refresh, an "All" bus event) first resets the
 * scroll listener and sets currentPage to 1.
 */
package com.lorrelix.kriyo.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.lorrelix.kriyo.adapters.SummaryAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.ActivitiesModel;
import com.lorrelix.kriyo.models.ActivityData;
import com.lorrelix.kriyo.models.BillingAndPayment;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NotifyEvent;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.scollinglisners.EndlessParentScrollListener;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GlobalBus;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerViewPositionHelper;
import com.lorrelix.kriyo.views.CustomFontTextView;
import com.lorrelix.kriyo.views.swinnerLib.MaterialSpinner;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets network results through the IResult callbacks, which are told apart by the tag string given
 * with each request, and serves as the pull-to-refresh listener for the swipe container.
 */
public class FirstFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Period filter: "This Year" followed by the month labels that getMonthsList builds.
     */
    private MaterialSpinner dateSpinner;
    /**
     * Holds both filter spinners. It is visible only while isFilterClicked is true.
     */
    private LinearLayout spinnerLayout;

    SwipeRefreshLayout mSwipeRefreshLayout;
    MaterialSpinner mActivitesNameSpinner;
    RecyclerView recyclerView;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    TextView hinttext;
    LinearLayoutManager llm;
    SummaryAdapter summaryAdapter;
    RecyclerViewPositionHelper recyclerViewPositionHelper;
    EndlessParentScrollListener endlessParentScrollListener;


    RecyclerView mRecyclerView;
    /**
     * The flat list given to SummaryAdapter. Each day's header entry is followed by that day's
     * items, with the newest day first. setData rebuilds it from map, and onActivityResult patches
     * single entries in place.
     */
    ArrayList<ActivityData> mList = new ArrayList<>();
    /**
     * Scratch list that holds only the items of the page being merged. setData clears it each
     * time.
     */
    ArrayList<ActivityData> pageItems = new ArrayList<>();
    /**
     * Keys are the local midnight, in millis, of each item's day, and values are that day's items
     * in arrival order. The date spinner and every successful "405" reply clear it, so it keeps
     * all pages loaded since the last first page.
     */
    Map<Long, ArrayList<ActivityData>> map = new HashMap<>();
    AppController appController;
    Shared sp = new Shared();
    /**
     * Status code of the last ServerError response. notifyError compares it with 498 to decide on
     * logout.
     */
    int statuscode;
    /**
     * The child whose feed is shown. It is read from Shared when the view is created and read
     * again when an "All" event triggers a reload.
     */
    public Details selectedChildData;

    /**
     * Stays 0 until insalizeData starts the first load. Later view creations of the same instance
     * skip the automatic load and only restore list or empty-message visibility from mList.
     */
    int initCount = 0;
    /**
     * 1-based page number. Page 1 is requested with tag "405", which replaces the feed, and higher
     * pages with "406", which append.
     */
    int currentPage = 1;
    /**
     * Page count from the "pagenumber" header of the last first-page reply. It stays 0 until such
     * a reply arrives, so no later page is requested before then.
     */
    private int TOTAL_PAGES = 0;

    LinearLayout llLoading;
    CustomFontTextView mEmpty_msg;
    /**
     * Activity type used by loadActivities. "All Activities" and "Check In-Out" select their own
     * endpoints, and any other value is put into the URL path as it is.
     */
    private String spinnerSelAct = "All Activities";
    String name;
    /**
     * Set by an "All" bus event and consumed by onHiddenChanged, which reloads the feed once and
     * clears it.
     */
    private Boolean isEventTrigger = false;
    /**
     * Either "This Year" or a "<Mon> <year>" label from getMonthsList. loadActivities splits this
     * text to build the date range.
     */
    private String selectedDate = "This Year";
    ArrayList<String> monthNames = new ArrayList<>();
    /**
     * Adapter position of the last item tapped for a like or for details. -1 means none, and
     * updateList and onActivityResult then do nothing.
     */
    private int clickedPosition = -1;
    /**
     * Toggled by the adapter's filter callback. It survives view recreation because it lives on
     * the fragment instance.
     */
    private boolean isFilterClicked = false;


    /**
     * Fills monthNames once per instance. onViewCreated can run again for the same instance
     * without refilling it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.getInstance();

        // The order must follow Calendar.MONTH, with Jan at index 0. getMonthsList builds the
        // labels with this list, and loadActivities parses them back with it.
        monthNames.add("Jan");
        monthNames.add("Feb");
        monthNames.add("Mar");
        monthNames.add("Apr");
        monthNames.add("May");
        monthNames.add("Jun");
        monthNames.add("Jul");
        monthNames.add("Aug");
        monthNames.add("Sep");
        monthNames.add("Oct");
        monthNames.add("Nov");
        monthNames.add("Dec");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.first_frag, container, false);

        return  view;
    }

    /**
     * Sets up the host's chrome, finds the views, starts or restores the feed, builds the list,
     * and wires the scroll-to-top and retry taps.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Configures MainActivity for the home feed: drawer unlocked, bottom bar, child selector
        // and notification icon shown, centre title emptied. The casts require the host to be
        // MainActivity.
        if(getActivity() != null){
            selectedChildData = sp.getCurrentChiled(getActivity());
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).unlockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("");
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        }

        // init must run first, since the two calls after it use the views it finds. setRecycler
        // assigns recyclerView, endlessParentScrollListener and summaryAdapter, which the spinner
        // listeners and the reply handlers rely on.
        init(view);
        insalizeData();
        setRecycler(view);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).gotoUp.setOnClickListener(v -> {

                // A zero-velocity fling replaces any fling still running, so the jump to the top
                // is not carried on by leftover momentum.
                scrollView.fling(0);
                scrollView.fullScroll(View.FOCUS_UP);
                // Also brings back the bottom bar and expands the app bar, when the host has them.
                if (((MainActivity) getActivity()).byeBurgerBottomBehavior != null) {
                    ((MainActivity) getActivity()).byeBurgerBottomBehavior.show();
                }
                if (((MainActivity) getActivity()).appBarLayout != null) {
                    ((MainActivity) getActivity()).appBarLayout.setExpanded(true);
                }
            });
        }
        hinttext.setOnClickListener(v -> {

            // The hint acts as a button only after notifyError has set "Tap to Retry". It retries
            // the current page with the footer loader (type 0). Once currentPage has passed
            // TOTAL_PAGES, it just shows "No more data".
            if(hinttext.getText().toString().equals("Tap to Retry")) {
                if (TOTAL_PAGES >= currentPage)
                    loadActivities(0);
                else {
                    llLoading.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    hinttext.setText("No more data");
                }
            }
        });

        setSpinnerDisplayView();
    }

    /**
     * Shows or hides the filter row from isFilterClicked. It is called on view creation so the
     * toggle state carries over to a new view.
     */
    private void setSpinnerDisplayView() {
        if(isFilterClicked) {
            spinnerLayout.setVisibility(View.VISIBLE);
        } else {
            spinnerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the host's scroll-to-top button when the feed leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            ((MainActivity)getActivity()).gotoUp.hide();
        }

    }

    /**
     * Finds the views and makes this fragment the pull-to-refresh listener. It must run before
     * anything that touches these fields.
     */
    public void init(View view)
    {
       mActivitesNameSpinner = view.findViewById(R.id.spinner);
       dateSpinner = view.findViewById(R.id.spinner2);
        mRecyclerView = view.findViewById(R.id.recycler);
        scrollView = view.findViewById(R.id.scrollView);
        progressBar=view .findViewById(R.id.prograss);
        hinttext=view.findViewById(R.id.hint_text);
        llLoading=view.findViewById(R.id.llLoading);
        mEmpty_msg=view.findViewById(R.id.msg_text);
        mSwipeRefreshLayout=view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        spinnerLayout = view.findViewById(R.id.layout_spinner);
    }


    /**
     * Fills both spinners and wires their restart logic. It also decides whether to start the
     * first load or only redraw state kept from an earlier view.
     */
    public void insalizeData()
    {
        mActivitesNameSpinner.setItems(getAllItemList(), 2);
        // Items are "This Year" and then the last twelve month labels.
        dateSpinner.setItems(getMonthsList(), 1);


        // Choosing an activity type restarts paging at page 1 with the blocking dialog. map is not
        // cleared here, but the "405" reply clears it before merging.
        mActivitesNameSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
            endlessParentScrollListener.resetState();
            currentPage = 1;
            // The "Photos" label is sent to the server as "Photo"; every other label is sent as
            // shown.
            if(item.equals("Photos")) {
                spinnerSelAct = "Photo";
                loadActivities(1);
            } else {
                spinnerSelAct = item;
                loadActivities(1);
            }

        });

        // Choosing a period also clears map at once, so no day groups from the old range survive
        // even if the reply fails.
        dateSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
            endlessParentScrollListener.resetState();
            currentPage = 1;
            map.clear();
            selectedDate= item;
            loadActivities(1);
        });


        // Only the first view creation starts a load, and only when the type spinner has items. It
        // resets both filters to their defaults before loading.
        if(initCount == 0) {
            if (mActivitesNameSpinner.getItems().size() > 0) {

                spinnerSelAct = "All Activities";
                selectedDate = "This Year";
                loadActivities(1);
                initCount++;
            }
        } else if (mList.size() > 0) {
            mEmpty_msg.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            mEmpty_msg.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if(selectedChildData != null)
                mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
        }
    }

    /**
     * Builds the vertical list, the endless-scroll listener and the adapter with its tap handling.
     */
    public void setRecycler(View view)
    {
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = view. findViewById(R.id.recycler);
        recyclerView.setLayoutManager(llm);

        // The listener watches the NestedScrollView that contains the list and uses llm to detect
        // the end of the list. Its hide and show callbacks do nothing.
        endlessParentScrollListener = new  EndlessParentScrollListener(llm) {
            @Override
            public void onHide() {

            }

            @Override
            public void onShow() {

            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Takes the page number computed by the listener. For example, with TOTAL_PAGES 3,
                // pages 2 and 3 are fetched with tag "406", and page 4 sends no request and shows
                // "No more data" in the footer.
                currentPage = page;

                if(TOTAL_PAGES >= currentPage) {
                    loadActivities(0);
                } else{
                    llLoading.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    hinttext.setText("No more data");
                }

            }
        };
        recyclerView.setHasFixedSize(false);
        // The adapter works on mList. The tap type codes are 0 for like toggle, 1 for details, 2
        // for fee bill, 3 for images and 4 for video.
        summaryAdapter = new SummaryAdapter(getActivity(), mList, new SummaryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ActivityData activityData, int type) {

                // Ignores taps without a valid position and taps on items that have no name.
                if(position!=-1 && activityData.getName() != null) {
                    if (type == 0) {
                        clickedPosition = position;
                        calLikeUnlikeApi(activityData);
                    } else if (type == 1) {
                        clickedPosition = position;
                        DialyReportDetailsFragment dialyReportDetailsFragment = new DialyReportDetailsFragment();
                        // Request code 255 lets the detail screen return an edited item.
                        // onActivityResult then writes it back into mList at clickedPosition.
                        dialyReportDetailsFragment.setTargetFragment(FirstFragment.this, 255);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("actData", activityData);
                        dialyReportDetailsFragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(dialyReportDetailsFragment);
                    } else if (type == 2) {
                        // Only items named "Fee" fetch a bill record. The reply, tagged "489",
                        // opens EditFeeFragment in notifySuccess.
                        if (activityData.getName().equals("Fee")) {
                            if(((MainActivity)getActivity()).haveNetworkConnection()){
                                MyProgressDialog.show(getActivity(), R.string.wait_message);
                                // The first diary tag is sent as the bill identifier. The school
                                // id is read again from Shared rather than from selectedChildData.
                                String billGuid = activityData.getDiaryTag()[0];
                                String schoolid = sp.getCurrentChiled(getActivity()).getSchoolid();
                                String _jwtToken=sp.getUserToken(getContext());
                                new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET, "https://api.backend.example/Prod/api/Specific_Billing_Record/" + billGuid + "/" + schoolid , null, "489", _jwtToken);
                            }else {
                                ((MainActivity)getActivity()).showSnack();
                            }


                        }
                    } else if (type == 3) {
                        // Items without attachments do nothing.
                        if (activityData.getAttachments().size() > 0) {
                            ImageExtractFragment imagesFragment = new ImageExtractFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("chiledName", selectedChildData.getFirstname());
                            // A single attachment is passed under "image" with its path, whatever
                            // its type. With several, only paths typed "image" go into the
                            // "images" list, which may end up empty.
                            if (activityData.getAttachments().size() == 1) {
                                bundle.putString("image", activityData.getAttachments().get(0).getPath());
                            } else {
                                ArrayList<String> list = new ArrayList<>();
                                for (int i = 0; i < activityData.getAttachments().size(); i++) {
                                    if ("image".equals(activityData.getAttachments().get(i).getType())) {
                                        list.add(activityData.getAttachments().get(i).getPath());
                                    }
                                }
                                bundle.putStringArrayList("images", list);
                            }
                            imagesFragment.setArguments(bundle);
                            ((MainActivity) getActivity()).replaceFragment(imagesFragment);
                        }
                    } else if(type == 4) {
                        // For items other than the video activity, the first attachment typed
                        // "video" is played, and the tap does nothing if none exists. Video
                        // activity items play their first attachment directly.
                        if (!activityData.getName().equals(getActivity().getString(R.string.activity_video))) {
                            String videoUrl = null;
                            for (int i = 0; i < activityData.getAttachments().size(); i++) {
                                if ("video".equals(activityData.getAttachments().get(i).getType())) {
                                    videoUrl = activityData.getAttachments().get(i).getPath();
                                    break;
                                }
                            }
                            if (videoUrl != null) {
                                goToPlayVideo(videoUrl);
                            }
                        } else {
                            goToPlayVideo(activityData.getAttachments().get(0).getPath());
                        }
                    }
                }
            }

            @Override
            public void onFilterClicked() {
                // Each filter tap flips the flag and shows or hides the spinner row to match.
                isFilterClicked = !isFilterClicked;
                setSpinnerDisplayView();
            }

        });
        recyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(recyclerView);
        recyclerView.setAdapter(summaryAdapter);
        // The listener goes on the scroll view because the list scrolls inside the
        // NestedScrollView rather than by itself.
        scrollView.setOnScrollChangeListener(endlessParentScrollListener);

    }

    /**
     * Toggles the current user's like on an item. It looks for a "Like" response whose parentId
     * equals the user's id. Without one, it sends a new like tagged "AECL"; with one, it sends
     * that response's id with status 2, tagged "URS". Both replies carry the updated item to
     * updateList through notifySuccess.
     */
    private void calLikeUnlikeApi(ActivityData activityData) {
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        UserProfile userProfile = sp.getuserProfile(getActivity());
        String _jwtToken=sp.getUserToken(getActivity());

        try {
            // An empty id means the user has no like on this item yet.
            String commentId = "";
            if (activityData.getDiaryResponse() != null)
            for(ActivityData.DiaryResponse response : activityData.getDiaryResponse()) {
                if(response.getType().equals("Like")) {
                    if(response.getParentId().equals(userProfile.get_id())) {
                        commentId = response.get_id();
                        break;
                    }
                }
            }
            // The new like carries the user's and child's names, ids and relation so the server
            // can store them with the response.
            if(commentId.isEmpty()) {
                JSONObject obj = new JSONObject();
                obj.put("commentId", "");
                obj.put("schoolid", selectedChildData.getSchoolid());
                obj.put("ObjectId", activityData.get_id());
                obj.put("type", "Like");
                obj.put("parentId", userProfile.get_id());
                obj.put("parentName", userProfile.getFirstname());
                obj.put("parentRelation", userProfile.getRelation());
                obj.put("childId",selectedChildData.get_id());
                obj.put("childName", selectedChildData.getFirstname());
                obj.put("comment", "");
                // Requires the item to have at least one student detail; the first one's program
                // name is sent.
                obj.put("programs",activityData.getStudentDetails().get(0).getProgramname());
                obj.put("colorcode",userProfile.getColorcode());
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    new VolleyService(FirstFragment.this).tokenBase(Request.Method.PUT, "https://api.backend.example/Prod/api/Add_Edit_diaryResponse", obj, "AECL", _jwtToken);
                } else {
                    // Offline: the dialog shown at the start is dismissed before the snackbar, or
                    // a toast when there is no host.
                    MyProgressDialog.dismiss();
                    if(getActivity() !=null)
                        ((MainActivity) getActivity()).showSnack();
                    else {
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            } else {
                // An existing like is updated by its id rather than added again.
                JSONObject obj = new JSONObject();
                obj.put("commentId", commentId);
                obj.put("schoolid", selectedChildData.getSchoolid());
                obj.put("ObjectId", activityData.get_id());
                obj.put("status", 2);
                obj.put("replyId", "");

                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    new VolleyService(FirstFragment.this).tokenBase(Request.Method.PUT, "https://api.backend.example/Prod/api/Update_ReactionStatus", obj, "URS", _jwtToken);
                } else {
                    MyProgressDialog.dismiss();
                    if(getActivity() !=null)
                        ((MainActivity) getActivity()).showSnack();
                   else {
                        AppController.getInstance().setToast("Check your Internet Connection");
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Labels come from string resources and are listed in spinner order, with "All Activities"
     * first. loadActivities compares spinnerSelAct with the all_activities resource to choose an
     * endpoint.
     */
    public List<ActivitiesModel> getAllItemList() {
        List<ActivitiesModel> allItems = new ArrayList<ActivitiesModel>();
        allItems.add(new ActivitiesModel(getString(R.string.all_activities), R.drawable.vector_act_checkinout));
        allItems.add(new ActivitiesModel(getString(R.string.check_in_out), R.drawable.vector_act_checkinout));
        allItems.add(new ActivitiesModel(getString(R.string.diary), R.drawable.vector_act_diary));
        allItems.add(new ActivitiesModel(getString(R.string.food), R.drawable.vector_act_food));
        allItems.add(new ActivitiesModel(getString(R.string.health), R.drawable.vector_act_health));
        allItems.add(new ActivitiesModel(getString(R.string.photos), R.drawable.vector_act_photos));
        allItems.add(new ActivitiesModel(getString(R.string.play_learn), R.drawable.vector_act_play));
        allItems.add(new ActivitiesModel(getString(R.string.activity_potty), R.drawable.vector_drawable_pottyicon1));
        allItems.add(new ActivitiesModel(getString(R.string.activity_star), R.drawable.vector_act_star));
        allItems.add(new ActivitiesModel(getString(R.string.activity_sleep), R.drawable.vector_act_sleep__));
        allItems.add(new ActivitiesModel(getString(R.string.activity_video), R.drawable.vector_act_video__));
        allItems.add(new ActivitiesModel(getString(R.string.feeAct), R.drawable.billing_with_background));

        return allItems;
    }
    /**
     * Routes each reply by its tag. Every reply first stops the refresh indicator and dismisses
     * the blocking dialog.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {
        mSwipeRefreshLayout.setRefreshing(false);

         MyProgressDialog.dismiss();
        String mResult=null;
        // "405" is a first page, which replaces the feed, and "406" is a later page, which is
        // appended. A reply whose status is false changes nothing.
        if(requestType.equals("405") || requestType.equals("406")) {
            try {

                boolean status = ((JSONObject) response).getBoolean("status");
                if (status) {
                JSONArray jsonArr = (JSONArray) ((JSONObject) response).get("details");
                if(requestType.equals("405")){
                    // Clears map only for a successful first page, even an empty one. The empty
                    // branch below then also empties mList.
                    map.clear();
                }

                if (jsonArr.length() > 0) {
                    mResult = jsonArr.toString();
                    if (requestType.equals("405")) {
                        JSONObject headerJsonObj = ((JSONObject) response).getJSONObject("headers");
                        // TOTAL_PAGES is read only from a first-page reply, so appended pages keep
                        // the count that paging started with. onLoadMore and the retry tap compare
                        // against it.
                        TOTAL_PAGES = Integer.parseInt(headerJsonObj.getString("pagenumber"));

                        if (headerJsonObj.getString("pagenumber") != null)
                            TOTAL_PAGES = Integer.parseInt(headerJsonObj.getString("pagenumber"));
                        // The host is checked because a reply can arrive after the fragment has
                        // been detached.
                        if (getActivity() != null)
                            setData(mResult);

                    }else {
                        if (getActivity() != null)
                            setData(mResult);

                    }
                } else {
                    // Empty page. For a later page with rows already shown, the footer reads "No
                    // more data" and the list stays. Otherwise the list is emptied and the empty
                    // message is shown.
                    MyProgressDialog.dismiss();
                    llLoading.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (currentPage != 1) {
                        if (mList.size() > 0) {
                            llLoading.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            mEmpty_msg.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            hinttext.setText("No more data");

                        } else {
                            llLoading.setVisibility(View.GONE);
                            mEmpty_msg.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            if(selectedChildData != null)
                                mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
                            mList.clear();
                            summaryAdapter.setData(mList);

                        }

                    } else {
                        llLoading.setVisibility(View.GONE);
                        mEmpty_msg.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        if(selectedChildData != null)
                            mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
                        mList.clear();
                        summaryAdapter.setData(mList);
                    }

                    MyProgressDialog.dismiss();

                }
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(requestType.equals("489")) {
            // "489": the bill lookup. The first record is passed to EditFeeFragment as
            // "billDetails".
            JSONObject jsonObject = (JSONObject) response;

            try {
                if(jsonObject.getBoolean("status")) {
                    JSONArray jsonArr = (JSONArray) ((JSONObject) response).get("details");
                    Gson gson = new Gson();
                    Type userType = new TypeToken<List<BillingAndPayment>>() {
                    }.getType();

                    ArrayList<BillingAndPayment> billDetails = gson.fromJson(jsonArr.toString(), userType);

                    MyProgressDialog.dismiss();
                    if(billDetails != null && getActivity() != null) {
                        EditFeeFragment ef = new EditFeeFragment();
                        Bundle bundle = new Bundle();
                        BillingAndPayment obj = billDetails.get(0);
                        bundle.putParcelable("billDetails", obj);
                        ef.setArguments(bundle);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).replaceFragment(ef);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(requestType.equals("URS") || requestType.equals("AECL")) {
            // Both like requests return the updated item under "details", which replaces the
            // tapped row.
            JSONObject jsonObject = (JSONObject) response;
            Boolean status = false;
            try {
                status = jsonObject.getBoolean("status");
                if(status) {
                    JSONObject diaryRsponseObj = jsonObject.getJSONObject("details");

                    Gson gson = new Gson();
                    Type userType = new TypeToken<ActivityData>() {
                    }.getType();
                    ActivityData activityData = gson.fromJson(diaryRsponseObj.toString(), userType);
                    updateList(activityData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces the item with the same id in its day list inside map, so the change survives the
     * next setData rebuild, then updates the adapter row at clickedPosition. If no item with that
     * id is found, map is left as it is but the row is still updated.
     */
    private void updateList(ActivityData activityData) {
        if(clickedPosition != -1) {
            try {
                // Derives the day key the same way setData does: time string as millis, then local
                // date, then midnight millis.
                ArrayList<ActivityData> list = map.get(getStartOfDayInMillis(formatDate(Long.parseLong(activityData.getTime()))));
                if (list != null && !list.isEmpty()) {

                    int idx = -1;

                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).get_id().equals(activityData.get_id())) {
                            idx = i;
                            break;
                        }

                    }
                    if (idx != -1)
                        map.get(getStartOfDayInMillis(formatDate(Long.parseLong(activityData.getTime())))).set(idx, activityData);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The row is updated even if the map lookup failed or threw a ParseException.
            summaryAdapter.updateItem(clickedPosition, activityData);
        }

    }

    /**
     * Merges one page into the feed. It parses the page, sorts it newest first, adds each item to
     * its day's list in map, then rebuilds mList from all days. For example, one item today and
     * two yesterday give [Today header, item, Yesterday header, later item, earlier item].
     */
    private void setData(String result) {
        pageItems.clear();
        Gson gson = new Gson();
        Type userType = new TypeToken<List<ActivityData>>() {
        }.getType();

        // Gson needs the TypeToken to keep the element type ActivityData in the generic list.
        ArrayList<ActivityData> data = gson.fromJson(result, userType);
        pageItems.addAll(data);
        // Sorting a page before grouping keeps each day's list newest first, within that page.
        if (pageItems.size()>1) {
            Collections.sort(pageItems, new NewestFirstComparator());
        }

        for (ActivityData item : pageItems) {
            try {
                // Both branches create a new list for a day not yet in map; an existing day's list
                // is appended to.
                if(map.isEmpty()) {
                    ArrayList<ActivityData> list = new ArrayList<>();
                    list.add(item);
                    // Any time on a given local day maps to the same key: its date is formatted as
                    // text, then parsed back to that day's 00:00:00.000.
                    map.put(getStartOfDayInMillis(formatDate(Long.parseLong(item.getTime()))), list );
                } else {
                    if(map.containsKey(getStartOfDayInMillis(formatDate(Long.parseLong(item.getTime()))))) {
                        map.get(getStartOfDayInMillis(formatDate(Long.parseLong(item.getTime())))).add(item);
                    } else {
                        ArrayList<ActivityData> list = new ArrayList<>();
                        list.add(item);
                        map.put(getStartOfDayInMillis(formatDate(Long.parseLong(item.getTime()))), list );
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(map.size()>0) {
            mList.clear();
            // Iterating keys in descending order puts the newest day first.
            TreeSet<Long> keys = new TreeSet<>(map.keySet());
            SortedSet<Long> desc = keys.descendingSet();

            // One day is subtracted from now so that yesterday's date can be compared as text with
            // the header format.
            Calendar cal = Calendar.getInstance();
            Date dt = cal.getTime();
            cal.add(Calendar.DAY_OF_YEAR, -1);
            dt = cal.getTime();
            for (Long key : desc) {
                String currentDate = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date());
                String yesterdayDate = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(dt);

                ActivityData header = new ActivityData();

                // Headers are matched as "dd MMM yyyy" text, so "Today" and "Yesterday" follow the
                // device's local date.
                if(currentDate.equals(formatHeaderDate(key))) {
                    header.setName("Today");
                } else if (yesterdayDate.equals(formatHeaderDate(key))) {
                    header.setName("Yesterday");
                } else {
                    header.setName(formatHeaderDate(key));
                }

                // Header entries carry only a name and header flag 1. The day's items follow them
                // in mList.
                header.setHeader(1);
                mList.add(header);
                if(map != null && map.get(key)!=null) {
                    mList.addAll(map.get(key));
                }
            }
        }
        llLoading.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (mList.size() > 0) {
            mEmpty_msg.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            mEmpty_msg.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if(selectedChildData != null)
                mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
        }
        // Hands the rebuilt mList to the adapter and redraws everything. The dialog is dismissed
        // here too, for pages loaded while it was showing.
        summaryAdapter.setData(mList);
        summaryAdapter.notifyDataSetChanged();
        MyProgressDialog.dismiss();
    }


    /**
     * Returns the entries of list whose local date matches that of date, which is an epoch-millis
     * string. Both sides are compared as "yyyy-MM-dd" text.
     */
    ArrayList<ActivityData> itemsOnDay(ArrayList<ActivityData> list, String date) {
        ArrayList<ActivityData> allData = new ArrayList<>();
        for (ActivityData activityData : list) {
            if (formatDate(Long.parseLong(activityData.getTime())).equals(formatDate(Long.parseLong(date)))) {
                allData.add(activityData);
            }
        }
        return allData;
    }

    /**
     * Orders items newest first by their time strings.
     */
    public class NewestFirstComparator implements Comparator<ActivityData> {
        @Override
        public int compare(ActivityData data1, ActivityData data2) {
            // Compares the time strings as text, reversed. For digit strings of equal length this
            // follows the numbers, e.g. "1700000200000" sorts before "1700000100000".
            return data1.getTime().compareToIgnoreCase(data2.getTime())*-1;
        }
    }


    /**
     * Pull to refresh restarts at page 1. map is cleared when the "405" reply arrives.
     */
    @Override
    public void onRefresh() {
        endlessParentScrollListener.resetState();
        currentPage = 1;
        // Type 2 adds no blocking dialog; the swipe indicator and the footer loader show progress.
        loadActivities(2);
    }

    /**
     * Handles failed requests. A network error shows the snackbar. A server error's JSON "message"
     * becomes a toast, and status 498 goes to MainActivity's logout call. The list area is then
     * left empty, kept with a retry footer, or switched to the empty message.
     */
    @Override
    public void notifyError(String requestType, VolleyError error) {
        llLoading.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if (requestType.equals("489")) {
            MyProgressDialog.dismiss();
        }
        // errror stays null when the body is not JSON or has no "message", and then no toast
        // appears.
        String errror = null, body = null;
        if (error instanceof NetworkError) {
            if(getActivity() != null)
                ((MainActivity)getActivity()).showSnack();
        }
        else if (error instanceof ServerError) {
            try {
                body = new String(error.networkResponse.data, "utf-8");
                statuscode = error.networkResponse.statusCode;
                JSONObject resObj = new JSONObject(body);
                errror = resObj.getString("message");
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException errorr) {

            }

            if(getActivity() != null) {
                // Status 498 goes to calAPILogout with this fragment passed to it. Any other
                // server error with a message is shown as a toast.
                if(statuscode==498) {  ((MainActivity)getActivity()).calAPILogout(this);
                }else if (errror != null) {
                    AppController.getInstance().setToast(errror);
                }
            }
        }
        // A failed first page shows the empty message. A failed later page with rows on screen
        // keeps them and offers "Tap to Retry" in the footer.
        if(requestType.equals("405")){
            mEmpty_msg.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if(selectedChildData != null)
                mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
        }else if(mList.size()>0) {
            mEmpty_msg.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            hinttext.setText("Tap to Retry");

        }else {
            mEmpty_msg.setVisibility(View.VISIBLE);
            llLoading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if(selectedChildData != null)
                mEmpty_msg.setText("No updates for "+ selectedChildData.getFirstname());
        }

        MyProgressDialog.dismiss();
    }

    /**
     * Parses a "yyyy-MM-dd" string in the device time zone and returns that day's local midnight
     * in millis. Resetting the time fields keeps the result at 00:00:00.000.
     */
    public long getStartOfDayInMillis(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        // Throws ParseException for text that does not match the pattern; setData and updateList
        // catch it and skip that item.
        calendar.setTime(dateFormat.parse(date));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Turns epoch millis into the local calendar date as text. It is the first step of building
     * day keys for map.
     */
    private String formatDate(long date) {
        // "yyy" still prints the full year (2024 stays "2024"), so the result parses back with
        // "yyyy-MM-dd" in getStartOfDayInMillis.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        String val = formatter.format(cal.getTime());
        return val;
    }

    /**
     * Uses the same pattern as the Today and Yesterday strings in setData so they can compare
     * equal.
     */
    private String formatHeaderDate(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        String val = formatter.format(cal.getTime());
        return val;
    }

    /**
     * Requests the current page for the selected child, type and period. Type 0 is used by the
     * scroll and retry paths, type 1 adds the blocking dialog, and type 2 is used by pull to
     * refresh.
     */
    public void loadActivities(int type)
    {
        if(getActivity() !=null) {
            String child_id=null,school_id=null;
            // Without a stored current child, no request is sent and the loaders are left as they
            // are.
            if(sp.getCurrentChiled(getActivity()) != null) {
                child_id = sp.getCurrentChiled(getActivity()).get_id();
                school_id = sp.getCurrentChiled(getActivity()).getSchoolid();
            } else {
                return;
            }
            // Offline, only the refresh indicator is stopped and the snackbar is shown.
            if(((MainActivity)getActivity()).haveNetworkConnection()){
                llLoading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                hinttext.setText("Loading");

                String startDate = null, endDate = null;
                // Type 0 repeats the footer settings made just above, and type 2 gets only those
                // settings.
                if(type == 0) {
                    llLoading.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    hinttext.setText("Loading");
                } else if(type == 1) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                }

                // "This Year" is a rolling range. It runs from the same calendar day one year ago
                // at 00:00 up to the end of today, not from the start of the calendar year.
                if(selectedDate.equals("This Year")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 99);
                    endDate = String.valueOf(calendar.getTimeInMillis());

                    Calendar calendar1 = Calendar.getInstance();
                    // Calendar.add rolls back one year from now before the time fields are zeroed.
                    calendar1.add(Calendar.YEAR, -1);
                    calendar1.set(Calendar.HOUR_OF_DAY, 0);
                    calendar1.set(Calendar.MINUTE, 0);
                    calendar1.set(Calendar.SECOND, 0);
                    calendar1.set(Calendar.MILLISECOND, 0);
                    startDate = String.valueOf(calendar1.getTimeInMillis());
                } else {
                    // selectedDate has the form "<month abbreviation> <year>"
                    Calendar calendar1 = Calendar.getInstance();
                    // The month label is split on its single space into the abbreviation and the
                    // year.
                    String[] s = selectedDate.split(" ");
                    String month = s[0];
                    int year = Integer.parseInt(s[1]);
                    calendar1.set(Calendar.YEAR, year);
                    // Requires a label built by getMonthsList. The index in monthNames matches
                    // Calendar.MONTH, with Jan at 0.
                    calendar1.set(Calendar.MONTH, monthNames.indexOf(month));
                    calendar1.set(Calendar.DAY_OF_MONTH, 1);
                    calendar1.set(Calendar.HOUR_OF_DAY, 0);
                    calendar1.set(Calendar.MINUTE, 0);
                    calendar1.set(Calendar.SECOND, 0);

                    calendar1.set(Calendar.MILLISECOND, 0);
                    startDate = String.valueOf(calendar1.getTimeInMillis());
                    // One month forward and then one millisecond back ends the range at the last
                    // instant of the chosen month, whatever its length. December rolls into
                    // January of the next year.
                    calendar1.add(Calendar.MONTH, 1);
                    calendar1.add(Calendar.MILLISECOND, -1);
                    endDate = String.valueOf(calendar1.getTimeInMillis());
                }

                // The user's token goes with every feed request.
                String _jwtToken=sp.getUserToken(getContext());


                // Page 1 is tagged "405" and later pages "406". The URL path also carries the
                // school, the child, the range ends in millis and the page number, and the type
                // name for the per-type endpoint.
                if(currentPage == 1) {
                    if(getString(R.string.all_activities).equals(spinnerSelAct)) {
                        new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET,"https://api.backend.example/Prod/api/Child_Activities_With_PaginationAndDate/" + school_id + "/" + child_id + "/" + startDate + "/" + endDate + "/" + currentPage, null, "405", _jwtToken);

                    } else {
                        if(spinnerSelAct.equals("Check In-Out")) {
                            new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET, "https://api.backend.example/Prod/api/Child_Checkinout_With_PaginationAndDates/" + school_id +   "/" + child_id + "/" + startDate + "/" + endDate + "/" + currentPage, null, "405", _jwtToken);
                        } else {
                            new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET,"https://api.backend.example/Prod/api/Child_Activitywise_PaginationAndDates/" + school_id + "/" + child_id + "/" + spinnerSelAct + "/" + startDate + "/" + endDate + "/" + currentPage, null, "405", _jwtToken);
                        }
                    }
                } else {

                    if(getString(R.string.all_activities).equals(spinnerSelAct)) {
                        new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET,"https://api.backend.example/Prod/api/Child_Activities_With_PaginationAndDate/" + school_id + "/" + child_id + "/" + startDate + "/" + endDate + "/" + currentPage, null, "406", _jwtToken);
                    } else {
                        if(spinnerSelAct.equals("Check In-Out")) {
                            new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET, "https://api.backend.example/Prod/api/Child_Checkinout_With_PaginationAndDates/" + school_id + "/" + child_id + "/" + startDate + "/" + endDate + "/" + currentPage, null, "406", _jwtToken);
                        } else {
                            new VolleyService(FirstFragment.this).tokenBaseC(Request.Method.GET,"https://api.backend.example/Prod/api/Child_Activitywise_PaginationAndDates/" + school_id + "/" + child_id + "/" + spinnerSelAct + "/" + startDate + "/" + endDate + "/" + currentPage, null, "406", _jwtToken);
                        }
                    }
                }

            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                ((MainActivity)getActivity()).showSnack();
            }
        }
    }

    /**
     * Reports the feed as "Home Screen" to Firebase Analytics, with the host activity's class
     * name, whenever the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
            if(getActivity() !=null) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.setCurrentScreen(getActivity(), "Home Screen",
                        getActivity().getClass().getSimpleName());
            }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog so it does not outlive the view.
        MyProgressDialog.dismiss();
    }

    /**
     * Runs on both hide and show, but reloads only after an "All" event has set isEventTrigger,
     * and only once for each event.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

         if(isEventTrigger) {
            isEventTrigger = false;
            endlessParentScrollListener.resetState();
            currentPage = 1;
            // Re-reads the child and rebuilds the month labels before loading, so the labels
            // follow the current month.
            selectedChildData = sp.getCurrentChiled(getActivity());
            dateSpinner.setItems(getMonthsList(), 1);
            loadActivities(1);
        }
    }

    /**
     * Delivered on the main thread while the fragment is registered, between onStart and onStop.
     * Only the "All" value marks the feed for a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotifyEvent event) {
        if (event.isDataChange.equals("All")) {
            isEventTrigger = true;
        }
    }

    /**
     * Builds "This Year" followed by the current month and the eleven before it, newest first,
     * each as "<Mon> <year>". For example, in February the list goes Feb and Jan of this year,
     * then Dec, Nov and so on of the previous year.
     */
    private List<String> getMonthsList() {
        List<String> months = new ArrayList<String>();
        months.add(0,"This Year");
        for(int i=0; i<12; i++) {
            // A fresh Calendar each pass subtracts i months from now, and the year rolls back as
            // needed.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -i);
            int getMonth = calendar.get(Calendar.MONTH);
            int getYear = calendar.get(Calendar.YEAR);

            // Labels use monthNames, so loadActivities can find the month index again with
            // indexOf.
            months.add(monthNames.get(getMonth) +" "+ getYear);
        }

        return months;
    }

    /**
     * Takes the edited item returned by the detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 255 is the request code set when the detail screen was opened.
        if(requestCode == 255) {
            if(clickedPosition != -1) {
                // Writes the returned "item" into mList at clickedPosition if that position is
                // still inside the list.
                ActivityData activityData = data.getParcelableExtra("item");
                if (mList.size() > clickedPosition) {
                    mList.set(clickedPosition, activityData);
                }
            }
        }
    }

    /**
     * Opens the video player with the given path under "video".
     */
    private void goToPlayVideo(String videourl){
        VideoPlayFragment videoPlayFragment = new VideoPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putString("video", videourl);
        videoPlayFragment.setArguments(bundle);
        ((MainActivity) getActivity()).replaceFragment(videoPlayFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for bus events only while the fragment is started. onStop unregisters, so
        // events posted while it is stopped are not received.
        GlobalBus.getBus().register(this);


    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }
}
