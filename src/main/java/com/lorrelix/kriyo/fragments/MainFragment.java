/*
 * Shows the notice board of the current child's school for the section title passed in, as a list
 * that can be refreshed by swiping. onViewCreated sets up the host MainActivity's bars, builds a
 * URL path segment from the title, and binds the fragment-owned notices list to the adapter. While
 * no request has yet been sent and there is a connection, it sends a GET tagged "402". After that,
 * a recreated view only redraws from the notices it already holds. notifySuccess refills and sorts
 * that list and switches between the list card and the placeholder card; onRefresh and notifyError
 * feed the same two cards.
 */
package com.lorrelix.kriyo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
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
import com.lorrelix.kriyo.adapters.NoticeListAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.NoticeModel;
import com.lorrelix.kriyo.models.Prog;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to VolleyService as the IResult that receives the tagged responses, and to the
 * SwipeRefreshLayout as its refresh listener.
 */
public class MainFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";
    Details userdata;
    NoticeListAdapter noticeListAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Shared sp;
    /**
     * pgrNameNoSpace is the URL-encoded section title used as a path segment in both request URLs.
     */
    String title, pgrNameNoSpace;
    private RecyclerView recyclerView;
    /**
     * Status code of the last ServerError; 498 makes notifyError ask the activity to log out.
     */
    int statuscode;
    private CardView mainCard, defaultCard;
    private TextView defaultText;
    /**
     * Given to the adapter at construction and only changed in place (clear/addAll/sort), so the
     * adapter and the fragment keep working on the same list across view recreation.
     */
    private ArrayList<NoticeModel> notices = new ArrayList<>();
    /**
     * Stays true until a request has actually been sent, so a view created while no child is
     * stored retries the fetch next time.
     */
    boolean fist = true;

    /**
     * Both arguments are stored in the Bundle, but this class reads back only the title.
     */
    public static MainFragment newInstance(int sectionNumber, String title) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_SECTION_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_SECTION_TITLE, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_initialprogram, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).unlockDrawer();
            ((MainActivity) getActivity()).bnve.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("");
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        }
        if (getArguments() != null) {

            title = getArguments().getString(ARG_SECTION_TITLE, null);
            // URL-encode the title for the request path, with spaces as %20
            pgrNameNoSpace = URLEncoder.encode(title).replaceAll("\\+", "%20");
        }
        recyclerView = view.findViewById(R.id.programs_listView);
        mainCard = view.findViewById(R.id.main_card);
        defaultCard = view.findViewById(R.id.default_card);
        defaultText = view.findViewById(R.id.text_2);
        defaultText.setText("Notices are yet to be added by the school!");
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        recyclerView.setVisibility(View.VISIBLE);
        sp = new Shared();
        // A null child means no request is sent below, and fist stays true.
        userdata = sp.getCurrentChiled(getActivity());

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        noticeListAdapter = new NoticeListAdapter(getActivity(), notices, title);
        recyclerView.setAdapter(noticeListAdapter);

        // Without a connection only a snackbar is shown, and the cards keep their layout defaults.
        if (((MainActivity) getActivity()).haveNetworkConnection()) {
            if (fist) {

                String token = sp.getUserToken(getContext());
                if (userdata != null) {

                    VolleyService mVolleyService = new VolleyService(this);
                    // The path is school id, then encoded title, then "Parent"; for a title "Class
                    // 5 A" the segment is "Class%205%20A". The "402" tag is what notifySuccess
                    // matches on.
                    mVolleyService.tokenBase(Request.Method.GET, "https://notices-api.example/Prod/api/get_School_Notice_Board/" + userdata.getSchoolid() + "/" + pgrNameNoSpace + "/Parent", null, "402", token);
                    fist = false;
                }
            } else {
                // Recreated view after an earlier fetch: redraw the cached notices, or the
                // placeholder if none came back.
                if (notices.size() > 0) {

                    mainCard.setVisibility(View.VISIBLE);
                    defaultCard.setVisibility(View.GONE);
                    noticeListAdapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    mainCard.setVisibility(View.GONE);
                    defaultCard.setVisibility(View.VISIBLE);
                }

            }
        } else {
            ((MainActivity) getActivity()).showSnack();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void notifySuccess(String requestType, Object response) {

        // Responses with any other tag are ignored here.
        if (requestType.equals("402")) {
            // The spinner is stopped before the activity check, so it stops even when the response
            // arrives after detaching.
            mSwipeRefreshLayout.setRefreshing(false);
            if (getActivity() == null) {
                return;
            }
            if (getActivity() == null) {
                // Prevents crash if activity is null
                return;
            }
            JSONObject object = (JSONObject) response;
            try {
                // A false status shows the placeholder. A missing "status" or "details" key throws
                // before notices is touched, so the catch leaves the list and cards unchanged.
                Boolean status = object.getBoolean("status");
                if (status) {
                    JSONArray jArr = object.getJSONArray("details");
                    // A non-empty array replaces the whole list. An empty one clears it and shows
                    // the placeholder text set in onViewCreated.
                    if (jArr.length() > 0) {
                        notices.clear();
                        mainCard.setVisibility(View.VISIBLE);
                        defaultCard.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        Type listNoticesType = new TypeToken<List<NoticeModel>>() {
                        }.getType();

                        // Gson maps each element of the "details" array to a NoticeModel through
                        // the List<NoticeModel> type token.
                        List<NoticeModel> newNotices = gson.fromJson(jArr.toString(), listNoticesType);
                        notices.addAll(newNotices);
                        // Each notice's updated entries are sorted newest first before the outer
                        // sort, because NoticeNewestFirstComparator reads entry 0 as the notice's latest
                        // time.
                        for (NoticeModel noticeModel : notices) {
                            Collections.sort(noticeModel.getUpdated(), new UpdatedNewestFirstComparator());
                        }
                        // The comparison is on text, so newest first holds only when the time
                        // strings sort as text in time order. For example, "10:15" comes before
                        // "09:30".
                        Collections.sort(notices, new NoticeNewestFirstComparator());
                        recyclerView.setVisibility(View.VISIBLE);
                        noticeListAdapter.notifyDataSetChanged();
                    } else {
                        notices.clear();
                        mainCard.setVisibility(View.GONE);
                        defaultCard.setVisibility(View.VISIBLE);
                    }
                } else {
                    notices.clear();
                    mainCard.setVisibility(View.GONE);
                    defaultCard.setVisibility(View.VISIBLE);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Runs for every tag: the spinner stops, a NetworkError shows a snackbar, and a
        // ServerError is parsed for its status code.
        mSwipeRefreshLayout.setRefreshing(false);
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        }
        if (error instanceof ServerError) {
            String errDescription = null;
            try {
                String errResponse = new String(error.networkResponse.data, "utf-8");
                // statuscode is set before the body is parsed as JSON, so a 498 whose body is not
                // JSON still reaches the logout branch.
                statuscode = error.networkResponse.statusCode;
                JSONObject res = new JSONObject(errResponse);
                errDescription = res.getString("message");

            } catch (JSONException | UnsupportedEncodingException er) {
            }
            if (getActivity() != null) {
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    mainCard.setVisibility(View.GONE);
                    defaultCard.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {

            // Reports this screen as "Notices Summary" to Firebase Analytics, under the activity's
            // class name.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Notices Summary", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * The child and token are read again from Shared on each swipe, but the title segment stays
     * the one built in onViewCreated.
     */
    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                sp = new Shared();
                userdata = sp.getCurrentChiled(getActivity());
                // Without a stored child there is nothing to request, so the spinner is stopped at
                // once.
                if (userdata == null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                String token = sp.getUserToken(getActivity());
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.tokenBase(Request.Method.GET, "https://notices-api.example/Prod/api/get_School_Notice_Board/" + userdata.getSchoolid() + "/" + pgrNameNoSpace + "/Parent", null, "402", token);
            } else {
                ((MainActivity) getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

    }

    /**
     * Sorts notices by the first entry of each notice's updated list, in reverse case-insensitive
     * text order. Every notice needs at least one updated entry, and those entries must already be
     * sorted.
     */
    public class NoticeNewestFirstComparator implements Comparator<NoticeModel> {
        @Override
        public int compare(NoticeModel o1, NoticeModel o2) {

            // Multiplying by -1 reverses the ascending text order; for example, "b" vs "a" gives 1
            // * -1 = -1, so "b" sorts first.
            return o1.getUpdated().get(0).getUpdatedTime().compareToIgnoreCase(o2.getUpdated().get(0).getUpdatedTime()) * -1;

        }
    }

    /**
     * Same newest-first text order as NoticeNewestFirstComparator, applied to one notice's updated entries.
     */
    public class UpdatedNewestFirstComparator implements Comparator<Prog.Updated> {
        @Override
        public int compare(Prog.Updated o1, Prog.Updated o2) {

            return o1.getUpdatedTime().compareToIgnoreCase(o2.getUpdatedTime()) * -1;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running refresh spinner and its animation, so the view does not come back
        // still spinning.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the shared progress dialog through its static dismiss, so it does not outlive
        // this view.
        MyProgressDialog.dismiss();
    }
}
