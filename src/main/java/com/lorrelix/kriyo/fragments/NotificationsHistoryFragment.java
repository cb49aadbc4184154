package com.lorrelix.kriyo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.AttachPhotosAdapter;
import com.lorrelix.kriyo.adapters.NewSelectedPdfDisplayAdapter;
import com.lorrelix.kriyo.adapters.SelectItemsDialogAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.ActivityData;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NotiSectionModel;
import com.lorrelix.kriyo.models.NotificationHistoryModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.CustomPopupWindow;
import com.lorrelix.kriyo.utils.InvoicesSortByOptionsDialog;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;
import com.lorrelix.kriyo.utils.SelectItemsDialog;
import com.lorrelix.kriyo.views.SearchEditText;
import com.lorrelix.kriyo.views.sectionRecyclerView.Section;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionParameters;
import com.lorrelix.kriyo.views.sectionRecyclerView.SectionedRecyclerViewAdapter;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsHistoryFragment extends Fragment implements IResult {

    private String token;

    private Details currentChild;
    private LinearLayout emptyContentLay;
    private ArrayList<NotificationHistoryModel> notificationsList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private ArrayList<NotiSectionModel> notiSectionList = new ArrayList<>();
    private ArrayList<String> sectionTags = new ArrayList<>();
    private TextView emptyText;
    private int notiAction;
    private Dialog dialog;
    private ArrayList<String> groupByOptionsList;
    private LinearLayout groupByLay;
    private InvoicesSortByOptionsDialog groupByOptionsDialog;
    private String stGroupByTag;
    private SearchEditText search;
    private String searchedText;
    private SearchEditText.OnSearchClickListener listener;

    private Shared sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        sp = new Shared();

        token = sp.getUserToken(getContext());

        // The order here sets the order of the options in the group-by dialog.
        groupByOptionsList = new ArrayList<>();
        groupByOptionsList.add("Notification Type");
        groupByOptionsList.add("Month");
        groupByOptionsList.add("Read|UnRead");
        // Default grouping. It must be one of the three option strings above, because grouping and
        // sorting compare against them by exact text.
        stGroupByTag = "Month";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_history_lay, container, false);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to MainActivity, so this fragment only works inside that activity. The
        // shared header, bottom bar and child selector are hidden while it is shown.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("Notification Center");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }

        currentChild = sp.getCurrentChiled(getActivity());

        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        emptyText = view.findViewById(R.id.text_2);
        search = view.findViewById(R.id.searchView);
        groupByLay = view.findViewById(R.id.sort_by_lay);
        recyclerView = view.findViewById(R.id.notifications_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        sectionAdapter = new SectionedRecyclerViewAdapter();
        recyclerView.setAdapter(sectionAdapter);

        // The fetch starts as soon as the views exist. Results arrive in notifySuccess, which
        // fills the list and then regroups it.
        calApi();

        groupByLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {
                    groupByOptionsDialog = new InvoicesSortByOptionsDialog(getActivity(), groupByOptionsList, stGroupByTag, 0, new SelectItemsDialog.SelectTag() {
                        @Override
                        public void setTag(Object tag) {
                            // The dialog returns one of the groupByOptionsList strings. That
                            // string drives the switch in getDataSortSync and the sorting in
                            // setFinalSections.
                            stGroupByTag = (String) tag;

                            new getDataSortSync().execute();
                        }
                    });
                    groupByOptionsDialog.show();
                }
            }
        });

        listener = new SearchEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {

                String searchTxt = search.getText().toString().trim();
                // An empty or whitespace-only query is ignored, and the previous filter stays in
                // effect.
                if (!TextUtils.isEmpty(searchTxt)) {

                    searchedText = searchTxt;
                    new getDataSortSync().execute();
                }
            }

            @Override
            public void onClerClick() {

                // The clear button removes the filter and regroups the full list.
                searchedText = null;
                new getDataSortSync().execute();
            }
        };
        search.setOnSearchClickListener(listener);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each keystroke triggers a full regroup. Clearing the field drops the filter so
                // the whole list shows again.
                if (s.length() > 0) {
                    searchedText = s.toString();
                } else if (s.length() == 0) {
                    searchedText = null;
                }

                new getDataSortSync().execute();
            }
        });
    }

    private void calUpdateApi(int action, String notiID, String schoolID) {

        if (getActivity() != null) {
            if (!((MainActivity) getActivity()).haveNetworkConnection()) {
                ((MainActivity) getActivity()).showSnack();
            } else {

                // Remembered so that the "notiUpdate" response can pick its toast. 0 means mark
                // unread, 1 means mark read and 2 means delete, as passed from the options popup
                // and the delete dialog.
                notiAction = action;

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("mobile", sp.getUserMobile(getActivity()));
                    jsonObject.put("countryCode", sp.getCcp(getActivity()));
                    jsonObject.put("schoolid", schoolID);
                    // The endpoint takes an array of ids, but this screen only ever sends one.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(notiID);
                    jsonObject.put("notificationIds", jsonArray);
                    jsonObject.put("notificationAction", action);

                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.tokenBase(Request.Method.PUT, "https://notifications-api.example/Prod/api/Updating_Parent_Notifications",
                            jsonObject, "notiUpdate", token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void calApi() {

        if (getActivity() != null) {
            // Without a connection only a snackbar is shown and no request is sent, so the list
            // stays as it was.
            if (!((MainActivity) getActivity()).haveNetworkConnection()) {
                ((MainActivity) getActivity()).showSnack();
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("mobile", sp.getUserMobile(getActivity()));
                    jsonObject.put("countryCode", sp.getCcp(getActivity()));
                    // The school id comes from the child stored in preferences when the view was
                    // created.
                    jsonObject.put("schoolid", currentChild.getSchoolid());

                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.tokenBase(Request.Method.POST, "https://notifications-api.example/Prod/api/Parent_Notifications",
                            jsonObject, "notiHistory", token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {

        // Dismissed before the request type is checked, so the progress dialog closes for both
        // fetch and update responses.
        MyProgressDialog.dismiss();

        if (requestType.equals("notiHistory")) {

            try {
                JSONObject jsonObject = (JSONObject) response;
                // When status is false the previous notificationsList is kept unchanged and no
                // regrouping runs.
                if (jsonObject.getBoolean("status")) {

                    notificationsList.clear();

                    JSONArray jsonArray = jsonObject.getJSONArray("details");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);
                        NotificationHistoryModel notiModel = new NotificationHistoryModel();
                        notiModel.set_id(object.getString("_id"));
                        notiModel.setCategory(object.getString("Category"));
                        notiModel.setCreatedOn(object.getString("createdOn"));
                        notiModel.setNotificationtext(object.getString("Notificationtext"));
                        notiModel.setNotificationAction(object.getString("notificationAction"));
                        notiModel.setSchoolid(object.getString("schoolid"));
                        ArrayList<ActivityData.Attachments> attachmentsList = new ArrayList<>();
                        // Without an "attachments" key the model's attachment list is never set.
                        // The bind code checks for null before it reads attachments.
                        if (object.has("attachments")) {
                            JSONArray jsonArray2 = object.getJSONArray("attachments");
                            for (int k = 0; k < jsonArray2.length(); k++) {
                                JSONObject jsonObject2 = jsonArray2.getJSONObject(k);
                                ActivityData.Attachments attachments = new ActivityData.Attachments();
                                attachments.setType(jsonObject2.getString("type"));
                                attachments.setPath(jsonObject2.getString("path"));
                                attachmentsList.add(attachments);
                            }
                            notiModel.setAttachments(attachmentsList);
                        }
                        notificationsList.add(notiModel);
                    }
                    // Only sorts when there are at least two entries; a list of 0 or 1 items is
                    // already in order.
                    if (notificationsList.size() > 1) {
                        Collections.sort(notificationsList, new CreatedOnComparator());
                    }

                    new getDataSortSync().execute();


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (requestType.equals("notiUpdate")) {
            JSONObject jsonObject = (JSONObject) response;
            try {
                if (jsonObject.getBoolean("status")) {

                    String message_status = jsonObject.getString("message");
                    // Read and unread changes show the server's message. Delete shows a fixed
                    // text. Either way the full list is fetched again, so the screen reflects the
                    // server state.
                    if (notiAction == 0 || notiAction == 1) {
                        AppController.getInstance()
                                .setToast(message_status);
                    } else {
                        AppController.getInstance()
                                .setToast("Notification deleted");
                    }

                    calApi();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {

        // Dismissed first, so the progress dialog also closes when the error body cannot be read.
        MyProgressDialog.dismiss();

        // A failed history fetch hides both the list and the search box. A failed update leaves
        // the current list on screen.
        if (requestType.equals("notiHistory")) {

            recyclerView.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            emptyText.setText("No notifications are received yet!");
            emptyContentLay.setVisibility(View.VISIBLE);
        }

        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                String responseBody = new String(error.networkResponse.data, "utf-8");
                int errorCode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseBody);
                String message = jsonObject.optString("message", null);
                // A 498 status ends the session through the activity's logout call. Other server
                // errors show the server's "message" as a toast.
                if (errorCode == 498) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).calAPILogout(this);
                    }
                } else {
                    if (message != null) {
                        AppController.getInstance()
                                .setToast(message);
                    }
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                if (error.networkResponse.statusCode == 498 && getActivity() != null)
                    ((MainActivity) getActivity()).calAPILogout(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search listener is detached in onPause and reattached here, so search clicks are
        // only handled while the screen is resumed.
        if (listener!= null) {
            search.setOnSearchClickListener(listener);
        }

        if (getActivity() != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "Notifictions History", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching here stops search callbacks from starting regrouping tasks while the fragment
        // is paused.
        search.setOnSearchClickListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The settings action view opens NotificationsFragment in place of this screen.
        MenuItem editMenuItem = menu.findItem(R.id.menu_settings);
        editMenuItem.setVisible(true);
        editMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).replaceFragment(new NotificationsFragment());
                }
            }
        });
    }

    private void setFinalSections() {

        if (sectionAdapter != null) {

            // Clears the old sections and tags before adding new ones, so repeated regroupings do
            // not stack duplicate sections.
            sectionAdapter.removeAllSections();
            sectionTags.clear();
            sectionAdapter.notifyDataSetChanged();

            if (notiSectionList.size() > 0) {

                // Only the Month and Read|UnRead groupings are re-sorted here. Notification Type
                // keeps its first-appearance order.
                if (stGroupByTag.equals("Month")) {
                    Collections.sort(notiSectionList, new SectionNewestFirstComparator());

                } else if (stGroupByTag.equals("Read|UnRead")) {

                    Collections.sort(notiSectionList, new GroupNameDescComparator());
                }

                for (int k = 0; k < notiSectionList.size(); k++) {
                    // Only the first section starts expanded. Rebuilding the sections resets any
                    // headers the user toggled.
                    if (k == 0) {
                        // sectionTags keeps the keys returned by addSection in the same order as
                        // notiSectionList.
                        sectionTags.add(sectionAdapter.addSection(new ExpandableSection(notiSectionList.get(k), true, k)));
                    } else {
                        sectionTags.add(sectionAdapter.addSection(new ExpandableSection(notiSectionList.get(k), false, k)));
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);
                emptyContentLay.setVisibility(View.GONE);

            } else {

                recyclerView.setVisibility(View.GONE);
                // This message differs from the fetch-error text, so an empty filter result can be
                // told apart from a failed load.
                emptyText.setText("No notifications found!");
                emptyContentLay.setVisibility(View.VISIBLE);
            }
            sectionAdapter.notifyDataSetChanged();
        }
    }

    private class getDataSortSync extends AsyncTask<String, String, String> {

        // Each run reads its own copy of the list and search text, taken on the main thread when
        // it is made, and fills its own sections, which onPostExecute hands to the screen. So a
        // fetch or a keystroke on the main thread never meets a run in the background.
        private final ArrayList<NotificationHistoryModel> notificationsList = new ArrayList<>(NotificationsHistoryFragment.this.notificationsList);
        private final String searchedText = NotificationsHistoryFragment.this.searchedText;
        private final ArrayList<NotiSectionModel> notiSectionList = new ArrayList<>();

        public getDataSortSync() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Rebuilds notiSectionList from scratch on every run, using the current searchedText
            // and stGroupByTag. Every search change, group-by change and fresh fetch goes through
            // this task.
            notiSectionList.clear();

            ArrayList<NotificationHistoryModel> notiList = new ArrayList<>();

            if (searchedText != null && !searchedText.isEmpty()) {

                for (int k = 0; k < notificationsList.size(); k++) {
                    if (notificationsList.get(k).getCategory().toUpperCase()
                            .contains(searchedText.toUpperCase())
                            || notificationsList.get(k).getNotificationtext().toUpperCase()
                            .contains(searchedText.toUpperCase())) {
                        notiList.add(notificationsList.get(k));
                    }
                }
            } else {
                notiList.addAll(notificationsList);
            }

            // These cases must match the strings in groupByOptionsList exactly. Any other tag
            // leaves notiSectionList empty, and the "No notifications found!" state is shown.
            switch (stGroupByTag) {

                // Sections appear in the order each category is first met in the sorted list.
                // setFinalSections does not re-sort this grouping.
                case "Notification Type":

                    for (int k = 0; k < notiList.size(); k++) {
                        if (notiSectionList.isEmpty()) {
                            NotiSectionModel addSectionModel = new NotiSectionModel();
                            addSectionModel.setGroupByName(notiList.get(k).getCategory());
                            ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                            notiList0.add(notiList.get(k));
                            addSectionModel.setNotiList(notiList0);
                            notiSectionList.add(addSectionModel);
                        } else {
                            if (!contains(notiSectionList, notiList.get(k), notiList.get(k).getCategory())) {
                                NotiSectionModel addSectionModel = new NotiSectionModel();
                                addSectionModel.setGroupByName(notiList.get(k).getCategory());
                                ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                                notiList0.add(notiList.get(k));
                                addSectionModel.setNotiList(notiList0);
                                notiSectionList.add(addSectionModel);
                            }
                        }
                    }

                    break;

                case "Month":

                    for (int k = 0; k < notiList.size(); k++) {
                        // createdOn must parse as a long millisecond timestamp, or parseLong
                        // throws. Notifications from the same calendar month share one section.
                        String monthyear = getMonthYear(Long.parseLong(notiList.get(k).getCreatedOn()));
                        if (notiSectionList.isEmpty()) {
                            NotiSectionModel addSectionModel = new NotiSectionModel();
                            addSectionModel.setGroupByName(monthyear);
                            ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                            notiList0.add(notiList.get(k));
                            addSectionModel.setNotiList(notiList0);
                            notiSectionList.add(addSectionModel);
                        } else {
                            if (!contains(notiSectionList, notiList.get(k), monthyear)) {
                                NotiSectionModel addSectionModel = new NotiSectionModel();
                                addSectionModel.setGroupByName(monthyear);
                                ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                                notiList0.add(notiList.get(k));
                                addSectionModel.setNotiList(notiList0);
                                notiSectionList.add(addSectionModel);
                            }
                        }
                    }

                    break;

                case "Read|UnRead":

                    for (int k = 0; k < notiList.size(); k++) {
                        // A notificationAction of "0" counts as unread. Every other value,
                        // including the values set by mark-as-read, counts as read.
                        String read = notiList.get(k).getNotificationAction().equals("0") ? "UnRead" : "Read";
                        if (notiSectionList.isEmpty()) {
                            NotiSectionModel addSectionModel = new NotiSectionModel();
                            addSectionModel.setGroupByName(read);
                            ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                            notiList0.add(notiList.get(k));
                            addSectionModel.setNotiList(notiList0);
                            notiSectionList.add(addSectionModel);
                        } else {
                            if (!contains(notiSectionList, notiList.get(k), read)) {
                                NotiSectionModel addSectionModel = new NotiSectionModel();
                                addSectionModel.setGroupByName(read);
                                ArrayList<NotificationHistoryModel> notiList0 = new ArrayList<>();
                                notiList0.add(notiList.get(k));
                                addSectionModel.setNotiList(notiList0);
                                notiSectionList.add(addSectionModel);
                            }
                        }
                    }

                    break;
            }

            // Sorts each section's items oldest first. SectionNewestFirstComparator depends on this order
            // when it reads the first item.
            for (int p = 0; p < notiSectionList.size(); p++) {

                Collections.sort(notiSectionList.get(p).getNotiList(), new CreatedOnComparator());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

            NotificationsHistoryFragment.this.notiSectionList = notiSectionList;
            setFinalSections();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
        }
    }

    /**
     * Orders sections by reverse case-insensitive name, so "UnRead" comes before "Read" because
     * 'U' follows 'R'.
     */
    private class GroupNameDescComparator implements Comparator<NotiSectionModel> {
        public int compare(NotiSectionModel s1, NotiSectionModel s2) {
            return s1.getGroupByName().compareToIgnoreCase(s2.getGroupByName())*-1;
        }
    }

    /**
     * Orders sections newest first by the createdOn string of each section's first item. The items
     * are already sorted ascending in doInBackground, so this compares each section's oldest
     * entry.
     */
    private class SectionNewestFirstComparator implements Comparator<NotiSectionModel> {
        public int compare(NotiSectionModel s1, NotiSectionModel s2) {
            return s1.getNotiList().get(0).getCreatedOn().compareToIgnoreCase(s2.getNotiList().get(0).getCreatedOn())*-1;
        }
    }

    /**
     * Returns true when a section named monthyear already exists, and as a side effect appends
     * noti to that section's list. The grouping loops rely on this: a false result means the
     * caller must create a new section, so the item is never added twice.
     */
    private boolean contains(ArrayList<NotiSectionModel> categorymodlelist, NotificationHistoryModel noti, String monthyear) {
        boolean b = false;
        for (int i = 0; i < categorymodlelist.size(); i++) {
            if (categorymodlelist.get(i).getGroupByName().equals(monthyear)) {
                categorymodlelist.get(i).getNotiList().add(noti);
                b = true;
                break;
            }

        }
        return b;
    }

    /**
     * Formats a millisecond timestamp as a full month name and a four-digit year. The month names
     * are always English because of Locale.US, and the device's default time zone decides the
     * month.
     */
    private String getMonthYear(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatter.format(calendar.getTime());
    }

    /**
     * Sorts ascending by createdOn, compared as text without case. For numeric millisecond strings
     * of equal length this matches chronological order, oldest first.
     */
    private class CreatedOnComparator implements Comparator<NotificationHistoryModel> {
        public int compare(NotificationHistoryModel s1, NotificationHistoryModel s2) {
            return s1.getCreatedOn().compareToIgnoreCase(s2.getCreatedOn());
        }
    }

    /**
     * One collapsible header per group, with one row per notification when it is expanded.
     */
    private class ExpandableSection extends Section {

        private NotiSectionModel notiSectionModel;
        private CustomPopupWindow customPopupWindow;
        private AttachPhotosAdapter attachPhotosAdapter;
        boolean expanded;
        private int position;

        ExpandableSection(NotiSectionModel notiSectionModel, boolean expanded, int position) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.notification_history_item_lay)
                    .headerResourceId(R.layout.noti_section__item_header)
                    .build());

            this.notiSectionModel = notiSectionModel;
            this.expanded = expanded;
            this.position = position;
        }

        @Override
        public int getContentItemsTotal() {
            // A collapsed section reports zero items, so only its header is laid out.
            return expanded ? notiSectionModel.getNotiList().size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ExpandableSection.ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            final NotificationHistoryModel noti = notiSectionModel.getNotiList().get(position);

            itemHolder.notiCategory.setText(noti.getCategory());
            itemHolder.notiDetails.setText(noti.getNotificationtext());
            itemHolder.notiTime.setText(formatDate(Long.parseLong(noti.getCreatedOn())));

            //for read and unread color
            if (noti.getNotificationAction().equals("0")) {
                itemHolder.notiDetails.setTextColor(getActivity().getResources().getColor(R.color.not_in));
            } else {
                itemHolder.notiDetails.setTextColor(getActivity().getResources().getColor(R.color.txt_color_grey_2));
            }

            // Linkify failures are only logged to Crashlytics, so the text still shows without
            // clickable links.
            try {
                itemHolder.notiDetails.setLinksClickable(true);
                itemHolder.notiDetails.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
                Linkify.addLinks(itemHolder.notiDetails, Linkify.ALL);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }

            final ArrayList<String> photosList = new ArrayList<>();
            final ArrayList<AttachModel> otherAttachList = new ArrayList<>();

            if (noti.getAttachments() != null) {
                if (noti.getAttachments().size() > 0) {
                    for (ActivityData.Attachments attachments : noti.getAttachments()) {
                        AttachModel attachModel = new AttachModel();
                        attachModel.setType(attachments.getType());
                        attachModel.setPath(attachments.getPath());

                        // Attachments of type "image" go to the photo grid. Every other type is
                        // listed in the other-attachments list.
                        if (attachments.getType().equals("image")) {
                            photosList.add(attachModel.getPath());
                        } else {
                            otherAttachList.add(attachModel);
                        }
                    }
                }
            }

            if (otherAttachList.size() > 0) {
                itemHolder.attachOthersView.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                itemHolder.attachOthersView.setLayoutManager(mLayoutManager);
                NewSelectedPdfDisplayAdapter otherAttachAdapter = new NewSelectedPdfDisplayAdapter(getActivity(), otherAttachList, null);
                itemHolder.attachOthersView.setAdapter(otherAttachAdapter);
                otherAttachAdapter.notifyDataSetChanged();

                itemHolder.attachOthersView.setVisibility(View.VISIBLE);

            } else {
                itemHolder.attachOthersView.setVisibility(View.GONE);
            }

            if (photosList.size() > 0) {

                attachPhotosAdapter = new AttachPhotosAdapter(getActivity(), photosList);
                itemHolder.attachPhotosView.setAdapter(attachPhotosAdapter);
                attachPhotosAdapter.notifyDataSetChanged();
                itemHolder.attachPhotosView.setVisibility(View.VISIBLE);

                itemHolder.attachPhotosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (position != -1) {
                            Bundle bundle = new Bundle();
                            // A single photo is passed under the "image" key. Two or more are
                            // passed as the "images" list whatever cell was tapped, so the tapped
                            // position is not forwarded.
                            if (photosList.size() == 1) {
                                bundle.putString("image", photosList.get(0));
                            } else {
                                bundle.putStringArrayList("images", photosList);
                            }
                            ImageExtractFragment frag = new ImageExtractFragment();
                            frag.setArguments(bundle);
                            ((MainActivity) getActivity()).replaceFragment(frag);
                        }
                    }
                });
            } else {
                itemHolder.attachPhotosView.setVisibility(View.GONE);
            }

            itemHolder.optionMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<String> menuOptions = new ArrayList<>();
                    final String notiID = noti.get_id();
                    final String action = noti.getNotificationAction();
                    final String schoolID = noti.getSchoolid();

                    // The first option flips the current read state. Delete is always offered.
                    if (action.equals("0")) {
                        menuOptions.add("Mark as Read");
                    } else {
                        menuOptions.add("Mark as Unread");
                    }
                    menuOptions.add("Delete");

                    openOptionsPopup(getOuterFragment().getActivity(), v, notiID, action, menuOptions, schoolID);
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerText.setText(notiSectionModel.getGroupByName());

            headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling redraws the whole adapter, because item counts shift for every
                    // section that follows.
                    expanded = !expanded;

                    if (sectionAdapter != null) {
                        sectionAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView headerText;
            private ImageView expandIcon;

            HeaderViewHolder(View itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.header_text);
                expandIcon = itemView.findViewById(R.id.icon_arrow);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView optionMenu;
            private TextView notiCategory;
            private TextView notiDetails;
            private TextView notiTime;
            private GridView attachPhotosView;
            private RecyclerView attachOthersView;

            private NewSelectedPdfDisplayAdapter otherAttachAdapter;
            private AttachPhotosAdapter attachPhotosAdapter;

            public ItemViewHolder(final View itemView) {
                super(itemView);


                optionMenu = itemView.findViewById(R.id.menu_icon);
                notiCategory = itemView.findViewById(R.id.category);
                notiDetails = itemView.findViewById(R.id.details_text);
                notiTime = itemView.findViewById(R.id.time);
                attachOthersView = itemView.findViewById(R.id.attach_list_others);
                attachPhotosView = itemView.findViewById(R.id.attach_list_photos);
            }
        }

        /**
         * Shows the day, the short month name and the year, again in English because of Locale.US.
         */
        private String formatDate(long timestamp) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            return formatter.format(calendar.getTime());
        }

        private void openOptionsPopup(Activity activity, View view, final String notiID, final String action, final ArrayList<String> menuItems, final String schoolID) {

            if (activity != null) {

                customPopupWindow = new CustomPopupWindow(activity);

                customPopupWindow.initLayout(R.layout.select_items_popup_lay);

                RecyclerView selectItemsView = customPopupWindow.getLayout().findViewById(R.id.select_items_view);
                selectItemsView.setLayoutManager(new LinearLayoutManager(activity));
                selectItemsView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                SelectItemsDialogAdapter mAdapter = new SelectItemsDialogAdapter(activity, menuItems, "notiActOptions");
                selectItemsView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                selectItemsView.addOnItemTouchListener(new RecyclerTouchListener(activity, selectItemsView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {

                        customPopupWindow.dismiss();

                        // These case strings must match the labels built in the option-menu click
                        // handler, or a tap does nothing.
                        switch (menuItems.get(position)) {

                            case "Mark as Unread":

                                calUpdateApi(0, notiID, schoolID);

                                break;

                            case "Mark as Read":

                                calUpdateApi(1, notiID, schoolID);

                                break;

                            case "Delete":

                                goToDelete(notiID, schoolID);

                                break;
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
                customPopupWindow.showPopupWindow(view);
            }
        }

        /**
         * Gives the inner section code access to the fragment's host activity.
         */
        final NotificationsHistoryFragment getOuterFragment() {
            return NotificationsHistoryFragment.this;
        }
    }

    private void goToDelete(final String notiID, final String schoolID) {

        // Kept in a field so that onDestroyView can dismiss it if the view goes away while the
        // dialog is open.
        dialog = new Dialog(getActivity());

        if (dialog.getWindow() != null) {
            dialog.setContentView(R.layout.alert_delete_program);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView txtview = dialog.findViewById(R.id.txview);
        txtview.setText("Notification would be deleted permanently");
        Button btn_ok = dialog.findViewById(R.id.buttonok);
        Button btn_exit = dialog.findViewById(R.id.buttonexit);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // Action 2 is sent only after the user confirms. Cancel just closes the dialog.
                calUpdateApi(2, notiID, schoolID);
            }
        });
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Not shown while the activity is finishing, which keeps show() off a window that is being
        // torn down.
        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }
    }
}
