/*
 * Lists the user's reward history for a date filter passed in the arguments, and lets the user
 * share a referral code. onCreate reads the filter, token and profile. onViewCreated configures
 * MainActivity's toolbar, builds the views in initView, then calAPi posts the coupon and date
 * range; pull-to-refresh repeats that call without the dialog. Both callbacks dispatch on the
 * request tag: "rewardsHistory" fills the adapter, or shows the referral card when the list is
 * empty, and "getReferral" stores a fetched coupon and runs referApp again. referApp opens a share
 * chooser, or first fetches a coupon if none is known.
 */
package com.lorrelix.kriyo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.lorrelix.kriyo.adapters.RewardsHistoryAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.RewardsHistoryModel;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsHistoryFragment extends Fragment implements IResult, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    /**
     * Holds the "selFilter" argument. calAPi compares it with the thisyear and thismonth strings,
     * and any other value means no date limit.
     */
    private String selFilterValue;
    private RewardsHistoryAdapter rewardsHistoryAdapter;
    /**
     * Cleared and refilled on each successful history response, then handed to the adapter through
     * setData.
     */
    private ArrayList<RewardsHistoryModel> rewardHistoryList = new ArrayList<>();
    /**
     * The range last sent, as epoch-millisecond strings or "All" for both ends.
     */
    private String fromDate, toDate;
    private String token;
    /**
     * The token and profile are loaded from Shared in onCreate only when the fragment is attached.
     * Every request and referApp use them.
     */
    private UserProfile userProfile;
    private Details curentChild;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout referLayout;
    private CardView referCardView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, selFilterValue stays null, and calAPi calls equals on it, so callers
        // must supply "selFilter".
        if (bundle != null) {
            selFilterValue = bundle.getString("selFilter");
        }
        Shared pref = new Shared();
        if (getActivity() != null) {
            token = pref.getUserToken(getActivity());
            userProfile = pref.getuserProfile(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rewards_history_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            TextView center_title = ((MainActivity) getActivity()).toolbar.findViewById(R.id.center_title);
            center_title.setText("Rewards History");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }

        initView(view);
        // Mode 0 is the first load and shows the dialog. onRefresh passes 1 because the swipe
        // spinner is already visible.
        calAPi(0);

        // The listener is attached after initView because referCardView is only looked up there.
        referCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                referApp();
            }
        });
    }

    /**
     * Request body is the coupon plus a range given as epoch-millisecond strings, or "All" for
     * both ends. Only loadMode == 0 shows the progress dialog.
     */
    private void calAPi(int loadMode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("coupon", userProfile.getCoupon());
            // For this year, the range starts one year back at local midnight. A call at 14:30
            // sends toDate as that instant and fromDate as 00:00:00.000 on the same calendar day a
            // year earlier.
            if (selFilterValue.equals(getString(R.string.thisyear))) {
                Calendar cal = Calendar.getInstance();
                toDate = String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                fromDate = String.valueOf(cal.getTimeInMillis());

            } else if (selFilterValue.equals(getString(R.string.thismonth))) {
                Calendar cal = Calendar.getInstance();
                toDate = String.valueOf(cal.getTimeInMillis());
                // Calendar.add clamps the day when the earlier month is shorter. For example, the
                // 31st steps back to the last day of a 30-day month, then is set to midnight.
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                fromDate = String.valueOf(cal.getTimeInMillis());
            } else {
                toDate = "All";
                fromDate = "All";
            }

            // Both keys are added after the branch, so every filter sends the same request shape.
            jsonObject.put("fromDate", fromDate);
            jsonObject.put("toDate", toDate);

            if (loadMode == 0) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
            }
            VolleyService mVolleyService = new VolleyService(this);
            // The token goes as the last argument, and the tag "rewardsHistory" routes the reply
            // in both callbacks.
            mVolleyService.tokenBase(Request.Method.POST, "https://api.example/Prod/api/RewardsHistory", jsonObject, "rewardsHistory", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.rewards_history_view);
        referLayout = view.findViewById(R.id.refer_layout);
        referCardView = view.findViewById(R.id.refer_card_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Registers this fragment, so a pull gesture calls onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        LinearLayoutManager lManager = new LinearLayoutManager(getActivity());
        lManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(lManager);
        // The adapter starts without data and receives rows only through setData in notifySuccess.
        rewardsHistoryAdapter = new RewardsHistoryAdapter(getActivity());
        recyclerView.setAdapter(rewardsHistoryAdapter);
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // The dialog is dismissed for every request type before dispatching on the tag.
        MyProgressDialog.dismiss();
        if (requestType.equals("rewardsHistory")) {
            // Stops the swipe spinner after both the first load and refreshes.
            swipeRefreshLayout.setRefreshing(false);
            JSONObject object = (JSONObject) response;
            try {
                // When status is false, nothing changes, and the list and layout visibility keep
                // their previous state.
                if (object.getBoolean("status")) {
                    JSONArray jsonArray = (JSONArray) ((JSONObject) response).get("details");
                    rewardHistoryList.clear();
                    if (jsonArray.length() > 0) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type
                        // List<RewardsHistoryModel>, so Gson builds model objects rather than
                        // plain maps.
                        Type listType = new TypeToken<List<RewardsHistoryModel>>() {
                        }.getType();
                        ArrayList<RewardsHistoryModel> list = gson.fromJson(jsonArray.toString(), listType);
                        // Sorted newest first; see CreatedOnDescComparator.
                        if (list.size() > 1) {
                            Collections.sort(list, new CreatedOnDescComparator());
                        }
                        rewardHistoryList.addAll(list);
                        rewardsHistoryAdapter.setData(rewardHistoryList);
                        showViews();
                    } else {
                        // An empty array hides the list and shows the referral layout instead.
                        hideViews();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType.equals("getReferral")) {
            MyProgressDialog.dismiss();
            JSONObject object = (JSONObject) response;
            try {
                boolean status = object.getBoolean("status");
                if (status) {
                    // The fetched coupon is stored on the in-memory userProfile, so the second
                    // referApp call takes the share branch.
                    JSONObject details = object.getJSONObject("details");
                    String coupon = details.getString("coupon");
                    userProfile.setCoupon(coupon);
                    referApp();
                }
            } catch (Exception e) {
            }
        }
    }

    private void hideViews() {
        recyclerView.setVisibility(View.GONE);
        referLayout.setVisibility(View.VISIBLE);
    }

    private void showViews() {
        recyclerView.setVisibility(View.VISIBLE);
        referLayout.setVisibility(View.GONE);
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        swipeRefreshLayout.setRefreshing(false);


        // NetworkError also covers Volley's NoConnectionError subclass.
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                // A server error body is read as UTF-8 JSON carrying a "message". An unparseable
                // body or a missing key is silently ignored.
                String responseBody = new String(error.networkResponse.data, "utf-8");
                int statusCode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseBody);
                String strMessage = jsonObject.getString("message");
                if (getActivity() != null) {
                    // Status 498 hands this fragment to MainActivity.calAPILogout, and no toast is
                    // shown.
                    if (statusCode == 498) {
                        ((MainActivity) getActivity()).calAPILogout(this);
                    } else if (strMessage != null) {
                        AppController.getInstance().setToast(strMessage);
                        // Only a failed history request swaps to the referral layout; a failed
                        // referral lookup only shows the toast.
                        if (requestType.equals("rewardsHistory")) {
                            hideViews();
                        }
                    }
                }
            } catch (JSONException | UnsupportedEncodingException ignored) {

            }
        }
    }

    @Override
    public void onRefresh() {
        calAPi(1);
    }

    public class CreatedOnDescComparator implements Comparator<RewardsHistoryModel> {
        @Override
        public int compare(RewardsHistoryModel o1, RewardsHistoryModel o2) {
            int c;
            // Compares the text forms ignoring case, not numeric values, then negates the result.
            // For example, "2021-05-01" against "2021-04-30" gives a positive value, flipped to
            // negative, so the May entry sorts first.
            c = String.valueOf(o1.getCreatedOn()).compareToIgnoreCase(String.valueOf(o2.getCreatedOn()));
            return c * -1;
        }
    }

    private void referApp() {
        // With a coupon known, a share chooser opens. Otherwise, the coupon is fetched first, and
        // notifySuccess calls back here once it arrives.
        if (userProfile.getCoupon() != null) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Happy to refer Kriyo - Free School Management App");
                String shareMessage =
                        "\nHello, I get all the updates from my child's school through Kriyo app and loving it. I am sure your school will also benefit from Kriyo!!!\n" +
                                "\nUse my referral code " + userProfile.getCoupon() + " to get a 12-month FREE TRIAL of Kriyo App\n" + "\n";

                // The referral link is appended after the message body, followed by two blank
                // lines.
                shareMessage = shareMessage + "http://" + "referral.example/" + "\n\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                try {
                    // If no app can take the text, the chooser throws ActivityNotFoundException
                    // and a toast is shown. The outer catch silently drops any other failure.
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (ActivityNotFoundException ex) {
                    AppController.getInstance().setToast("No activity found");
                }
            } catch (Exception e) {
            }
        } else {
            try {
                if (((MainActivity) getActivity()).haveNetworkConnection()) {
                    Shared shared = new Shared();
                    // The stored mobile number and country code identify the user in the referral
                    // lookup URL.
                    String mobile_no = shared.getUserMobile(getActivity());
                    String selectedCountryCode = shared.getCcp(getActivity());
                    // No dialog is opened for this request; this only closes any dialog still
                    // showing.
                    MyProgressDialog.dismiss();

                    VolleyService mVolleyService = new VolleyService(this);
                    // The path is the mobile number followed by the country code, and the reply
                    // arrives in notifySuccess under "getReferral".
                    mVolleyService.tokenBase(Request.Method.GET, "https://api.example/Prod/api/myReferral_code_parent/" + mobile_no + "/" + selectedCountryCode, null, "getReferral", token);
                } else {
                    ((MainActivity) getActivity()).showSnack();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
