/*
 * Shows release notes as a list of rows built from a remote JSON array. onViewCreated sets up the
 * host MainActivity's toolbar, binds a QueriesAdapter to queriesList and, when a connection is
 * available, asks VolleyService for the array; VolleyService reports back through the IResult
 * callbacks. notifySuccess clears and refills queriesList in place and notifies the adapter, while
 * notifyError only closes the progress dialog and shows the activity's snackbar for network
 * failures.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.QueriesAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.HelpModel;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseDetailsFragment extends Fragment implements IResult {

    private RecyclerView queriesView;
    /**
     * This same list instance is given to the adapter once; later updates clear and refill it
     * rather than assigning a new list.
     */
    ArrayList<HelpModel.Faq> queriesList = new ArrayList<>();
    private QueriesAdapter queriesAdapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.queries_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to MainActivity without a type check, so this fragment must be attached
        // to MainActivity.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setText("Release Notes");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        queriesView = view.findViewById(R.id.queries_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        queriesView.setLayoutManager(layoutManager);
        // The third argument is 1 here; RewardsDetailsFragment builds the same adapter over the
        // same layout with 2.
        queriesAdapter = new QueriesAdapter(getActivity(), queriesList,1);

        queriesView.setAdapter(queriesAdapter);
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                // The dialog is opened before the request, and both notifySuccess and notifyError
                // dismiss it.
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                VolleyService mVolleyService = new VolleyService(this);
                // The tag "402" comes back as requestType, but neither callback checks it; no body
                // and no token are passed.
                mVolleyService.JsonArrayRequest(Request.Method.GET, "https://static.example/Help/ReleaseNotes.json",null,"402",null);
            } else {
                ((MainActivity) getActivity()).showSnack();
            }
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        // The cast assumes the array request delivers a JSONArray as the response.
        JSONArray categories = (JSONArray) response;

        for (int i=0; i<categories.length(); i++){
            // The try sits inside the loop, so a malformed category entry is logged and the scan
            // moves on to the next entry.
            try {
                JSONObject obj = categories.getJSONObject(i);
                // Only the first entry whose category is exactly "Android Parent" is used, and the
                // break after the refill ends the scan. If no entry matches, the list keeps its
                // previous contents.
                if(obj.getString("category").equals("Android Parent")){
                    JSONArray jsonArray= obj.getJSONArray("Release Version");
                    queriesList.clear();
                    for (int j=0; j<jsonArray.length(); j++){
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        HelpModel.Faq model = new HelpModel.Faq();
                        // Each release maps onto the FAQ model, with the version number as the
                        // question and the notes as the answer. For example,
                        // {"number":"2.1","notes":"Fixes"} becomes one row titled 2.1.
                        model.setQuestion(jsonObject.getString("number"));
                        model.setAnswer(jsonObject.getString("notes"));
                        queriesList.add(model);
                    }
                    queriesAdapter.notifyDataSetChanged();
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();

        // In Volley, NoConnectionError is a subclass of NetworkError and is matched by this first
        // test. Both branches show the same snackbar, and other errors such as timeouts only close
        // the dialog.
        if (error instanceof NoConnectionError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        }
    }
}
