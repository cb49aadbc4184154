/*
 * Shows a single details row for offers and rewards, reusing the queries layout and
 * QueriesAdapter. onViewCreated sets up MainActivity's toolbar, binds the adapter to queriesList
 * and requests a JSON object through VolleyService.tokenBase. The IResult callbacks then either
 * replace the list with one row built from that object, or close the dialog and report network
 * failures.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsDetailsFragment extends Fragment implements IResult {

    private RecyclerView queriesView;
    /**
     * This instance is handed to the adapter once and refilled in place by notifySuccess.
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

        if (getActivity() != null) {
            ((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            // The title text is set on the view found by id in the toolbar, while the visibility
            // below is set through the centerTitle field.
            TextView center_title = ((MainActivity)getActivity()).toolbar.findViewById(R.id.center_title);
            center_title.setText("Details");
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
        }
        queriesView = view.findViewById(R.id.queries_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        queriesView.setLayoutManager(layoutManager);
        // Same layout and adapter as the release notes screen, but with 2 as the third argument.
        queriesAdapter = new QueriesAdapter(getActivity(), queriesList,2);
        queriesView.setAdapter(queriesAdapter);
        // Unlike the toolbar block above, this block runs with the host assumed to be an attached
        // MainActivity.
        if (((MainActivity)getActivity()).haveNetworkConnection()) {
            MyProgressDialog.show(getActivity(), R.string.wait_message);
            VolleyService mVolleyService = new VolleyService(this);
            // The "402" tag is returned as requestType and not inspected. The last argument, which
            // carries the user token in other screens, is null here.
            mVolleyService.tokenBase(Request.Method.GET, "https://static.example/Help/OffersnRewards.json",null,"402",null);
        } else {
            ((MainActivity)getActivity()).showSnack();
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        // The response is read as one object whose "category" becomes the row title and "Details"
        // the body. For example, {"category":"Rewards","Details":"..."} yields a one-row list.
        JSONObject object = (JSONObject) response;

        try {

            HelpModel.Faq model = new HelpModel.Faq();
            model.setQuestion(object.getString("category"));
            model.setAnswer(object.getString("Details"));
            // Clearing happens only after both getString calls succeed, so a response missing
            // either key leaves the earlier row on screen.
            queriesList.clear();
            queriesList.add(model);
            // Each successful response leaves exactly one row.
            queriesAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();


        // Only NetworkError, which includes Volley's NoConnectionError subclass, shows the
        // snackbar; server errors and timeouts just close the dialog.
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity)getActivity()).showSnack();
            }
        }
    }
}
