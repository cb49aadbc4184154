/*
 * Shows a pull-to-refresh list of help FAQ entries that it downloads as a JSON array over Volley.
 * onViewCreated binds the RecyclerView adapter to the static helpList. It then either redisplays
 * what the list already holds or starts a fetch through calApi. Both calApi and onRefresh send the
 * same GET tagged "402", and the answer comes back through the IResult callbacks. notifySuccess
 * refills helpList in place from Gson-parsed HelpModel items. notifyError shows a snackbar for
 * network failures, logs out on HTTP 498, or toasts the server's "message" field.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import com.lorrelix.kriyo.adapters.HelpListAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.HelpModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFaqFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView helpListView;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_TITLE = "section_title";
    private HelpListAdapter helpListAdapter;
    /**
     * Read here only in onViewCreated; when true it forces a fetch even if helpList already holds
     * entries.
     */
    public static Boolean ishelpChanged = false;
    /**
     * Static, so it is shared by every instance of this fragment; onCreate replaces it with a new
     * empty list.
     */
    private static ArrayList<HelpModel> helpList;
    private TextView mCardTextView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Shared sp;
    /**
     * HTTP status of the most recent ServerError; notifyError compares it with 498.
     */
    int statuscode;

    public static Fragment newInstance() {
        Fragment fragment = new HelpFaqFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts empty, so the cached branch in onViewCreated only runs when the
        // view is rebuilt while this instance survives, as when a pager destroys and recreates the
        // page's view.
        helpList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);

        mCardTextView = view.findViewById(R.id.cardText);
        helpListView = view.findViewById(R.id.help_list);
        helpListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        helpListView.setLayoutManager(layoutManager);
        // The adapter holds the same list object that notifySuccess clears and refills, so
        // notifyDataSetChanged is enough to show new data.
        helpListAdapter = new HelpListAdapter(getContext(), helpList);
        helpListView.setAdapter(helpListAdapter);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        sp = new Shared();
        // A forced refresh always fetches; otherwise a non-empty cached list is shown at once and
        // the card text is hidden, and an empty list triggers a fetch.
        if (ishelpChanged){
            calApi();
        }else{
            if (helpList != null && helpList.size() > 0) {
                if (helpListAdapter != null) {
                    mCardTextView.setVisibility(View.GONE);
                    helpListView.setVisibility(View.VISIBLE);
                    helpListAdapter.notifyDataSetChanged();
                }
            }else{
                calApi();
            }
        }
    }


    /**
     * Needs an attached MainActivity; offline it only shows the snackbar and sends nothing. The
     * progress dialog is shown here but not in onRefresh, where the swipe spinner serves instead.
     */
    private void calApi(){
        if (getActivity() != null){
            if (((MainActivity) getActivity()).haveNetworkConnection()){
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.JsonArrayRequest(Request.Method.GET,
                        "https://assets.example/Help/Help_Parent_FAQs.json",null,
                        "402",null);
            }else{
                ((MainActivity)getActivity()).showSnack();
            }
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // Only responses tagged "402" are handled, matching the tag that calApi and onRefresh
        // send.
        if (requestType.equals("402")){
            MyProgressDialog.dismiss();
            mSwipeRefreshLayout.setRefreshing(false);
            // Clearing before addAll replaces the entries, so repeated refreshes do not pile up
            // duplicates.
            helpList.clear();
            Gson gson = new Gson();
            Type type = new TypeToken<List<HelpModel>>() {
            }.getType();
            // The response's string form is parsed as a JSON array of HelpModel; a body that is
            // not such an array makes Gson throw here.
            List<HelpModel> helpItems = gson.fromJson(response.toString(), type);
            helpList.addAll(helpItems);
            helpListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // When detached, nothing runs, not even the dialog dismissal.
        if (getActivity() != null) {
            MyProgressDialog.dismiss();
            mSwipeRefreshLayout.setRefreshing(false);
            String json ;
            String message = null;
            // Only NetworkError and ServerError get user feedback; any other VolleyError just
            // stops the dialog and spinner.
            if (error instanceof NetworkError) {
                if (getActivity() != null){
                    ((MainActivity)getActivity()).showSnack();
                }}
            else if (error instanceof ServerError) {
                try {
                    json = new String(error.networkResponse.data,"utf-8");
                    // The status code is read before the JSON parse, so a 498 is still acted on
                    // when the body is not JSON. A parse failure leaves message null, so no toast is
                    // shown.
                    statuscode = error.networkResponse.statusCode;
                    JSONObject obj = new JSONObject(json);
                    message = obj.getString("message");
                } catch (JSONException | UnsupportedEncodingException e) {
                }
                if (getActivity() != null){
                    // 498 hands this fragment to calAPILogout; any other status toasts the server
                    // message when one was parsed.
                    if (statuscode == 498){
                        ((MainActivity)getActivity()).calAPILogout(this);
                    }else{
                        if (message != null) {
                            AppController.getInstance().
                                    setToast(message);}
                    }
                }
            }
        }

    }

    @Override
    public void onRefresh() {
        if (getActivity() != null){
            if (((MainActivity) getActivity()).haveNetworkConnection()){
                // Same request and tag as calApi; the swipe spinner is stopped later in
                // notifySuccess or notifyError, or right away below when offline.
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.JsonArrayRequest(Request.Method.GET,
                        "https://assets.example/Help/Help_Parent_FAQs.json",null,
                        "402",null);
            }else{
                ((MainActivity)getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is set only in onViewCreated; stopping the spinner keeps it from staying stuck
        // on the screen after a pause.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null){
            // Logs this screen to Firebase Analytics as "Help" on every resume, along with the
            // host activity's class name.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),"Help", getActivity().getClass().getSimpleName());
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a dialog still open from a request that has not answered by the time the view is
        // torn down.
        MyProgressDialog.dismiss();
    }
}
