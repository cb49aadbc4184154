/*
 * Shows a pull-to-refresh single-column list of help videos, downloaded as a JSON array over
 * Volley with request tag "15". Tapping an entry opens WebviewFragment with that video's URL.
 * loadCount limits the automatic fetch to the first view creation of an instance; later view
 * creations reuse the instance-owned list. Results and failures arrive through the IResult
 * callbacks. Success replaces the list from Gson-parsed HelpVideoModel items. Failures show a
 * snackbar, log out on 498, or toast the server message.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.lorrelix.kriyo.adapters.VideoAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.HelpVideoModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.RecyclerTouchListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpVideoFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {

    VideoAdapter adapter;
    RecyclerView recycler_view;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ArrayList<HelpVideoModel> list;
    Shared sp;
    /**
     * Only zero versus non-zero matters. It is incremented even when offline, so after the first
     * view creation only a swipe refresh fetches again.
     */
    int loadCount = 0;
    int statuscode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance, so downloaded videos survive the view being destroyed and
        // recreated.
        list = new ArrayList<>();
        setHasOptionsMenu(true);
        sp = new Shared();
    }

    public static Fragment newInstance() {
        Fragment fragment = new HelpVideoFragment();
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_video, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        recycler_view = view.findViewById(R.id.grid);
        // A span count of 1 makes the grid a single column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recycler_view.setLayoutManager(layoutManager);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // The tap position indexes list directly, which matches the adapter's order because the
        // adapter is built on this same list.
        recycler_view.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recycler_view, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Bundle bundle = new Bundle();
                bundle.putString("url",list.get(position).getVideourl());
                // WebviewFragment receives SCREEN_ORIENTATION_USER along with the URL, unlike the
                // portrait lock this fragment requests.
                bundle.putInt("orientation",ActivityInfo.SCREEN_ORIENTATION_USER);
                WebviewFragment webviewFragment = new WebviewFragment();
                webviewFragment.setArguments(bundle);
                if (getActivity() != null){
                    ((MainActivity)getActivity()).replaceFragment(webviewFragment);
                }
            }
            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        adapter = new VideoAdapter(getActivity(), list);
        recycler_view.setAdapter(adapter);
        // This is the first view creation for this instance: fetch, or show the snackbar if
        // offline. Later creations only redraw cached items when there are any.
        if (loadCount == 0){
            if (getActivity() != null) {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                    VolleyService mVolleyService = new VolleyService(this);
                    mVolleyService.JsonArrayRequest(Request.Method.GET,
                            "https://assets.example/Help/Help_Parent_Videos.json", null,
                            "15", null);
                } else {
                    ((MainActivity) getActivity()).showSnack();
                }
                loadCount = loadCount + 1;
            }
        }else{
            if (list != null && list.size() > 0) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void notifySuccess(String requestType, Object response) {
        // Unlike the FAQ list, the request type is not checked, so every success is treated as
        // video data. A response that is not a JSONArray fails the cast below with
        // ClassCastException.
        MyProgressDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
        JSONArray jsonArrayResult = (JSONArray) response;
        // The list is cleared and refilled in place so the adapter's reference stays valid and
        // entries are not duplicated.
        list.clear();
        Gson gson = new Gson();
        Type type = new TypeToken<List<HelpVideoModel>>() {
        }.getType();
        List<HelpVideoModel> videos = gson.fromJson(jsonArrayResult.toString(), type);
        list.addAll(videos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // The dialog and spinner are stopped first, before any check that the fragment is still
        // attached.
        MyProgressDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
        String json;
        String message= null;
        if (error instanceof NetworkError) {
            if (getActivity() != null){
                ((MainActivity)getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                json = new String(error.networkResponse.data,"utf-8");
                // Read before the JSON parse, so a 498 is still acted on when the body is not
                // JSON. A parse failure leaves message null, so no toast is shown.
                statuscode = error.networkResponse.statusCode;
                JSONObject obj = new JSONObject(json);
                message = obj.getString("message");
            } catch (JSONException | UnsupportedEncodingException e) {
            }
            if (getActivity() != null){
                // A 498 status hands this fragment to calAPILogout; otherwise the parsed server
                // message is toasted when present.
                if (statuscode == 498){
                    ((MainActivity)getActivity()).calAPILogout(this);
                }else{
                    if (message != null) {AppController.getInstance().
                            setToast(message);}
                }
            }
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null){
            if (((MainActivity) getActivity()).haveNetworkConnection()){
                // Same request and tag as the initial load, without the progress dialog. The
                // spinner is stopped by the callbacks, or right away when offline.
                VolleyService mVolleyService = new VolleyService(this);
                mVolleyService.JsonArrayRequest(Request.Method.GET,
                        "https://assets.example/Help/Help_Parent_Videos.json",null,
                        "15",null);
            }else{
                ((MainActivity)getActivity()).showSnack();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh spinner so it does not remain visible across a pause.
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
            // Logs this screen to Firebase Analytics as "Help Videos Summary" on every resume.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),"Help Videos Summary", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        // Closes any progress dialog still open from a pending request before the view is
        // destroyed.
        MyProgressDialog.dismiss();
        super.onDestroyView();
    }
}
