/*
 * Shows the selected child's school-transport routes as swipeable tabs, with one
 * RouteTrackerFragment page per route. When the view is created, it sets up the host
 * MainActivity's toolbar and screen elements. It then sends one authenticated GET through
 * VolleyService, or rebuilds the pager from pages kept from an earlier request by this instance.
 * Replies arrive through the IResult callbacks: notifySuccess turns the route list into pagerItems
 * and binds them, while empty, negative or unparsable replies and server errors switch to the
 * empty-content layout. The progress dialog opened before the request is dismissed by both
 * callbacks and when the view is destroyed.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.MypagerAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.PagerItem;
import com.lorrelix.kriyo.models.RoutesModel;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFragment extends Fragment implements IResult {
    /**
     * Pages built from the last successful reply; the field outlives the view, so onViewCreated
     * can rebind them without a new request.
     */
    ArrayList<PagerItem> pagerItems = new ArrayList<>();
    Details currentChild;
    TextView centerTitle;
    Toolbar toolbar;
    private TextView defaultText;
    MypagerAdapter mPagerAdapter;
    public SmartTabLayout viewPagerTab;
    public ViewPager viewPager;
    private ArrayList<RoutesModel> routes;
    private LinearLayout emptyContentLay;
    private RelativeLayout mainLayout;
     Shared sp;
    /**
     * Status code of the last ServerError; compared with 498 to choose between logging out and
     * showing the empty layout.
     */
    int statuscode;
    public ArrayList<String> title = null;
    /**
     * Only compared with zero, so it limits the fetch to one request per fragment instance.
     */
    int requestCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     // The title and route lists are replaced each time the view is inflated, unlike pagerItems,
     // which is kept.
     title = new ArrayList<>();
     routes=new ArrayList<>();
        return inflater.inflate(R.layout.homefragmentmain, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-dependent setup is skipped when the fragment is detached; the casts require the
        // host to be MainActivity.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).lockDrawer();

            toolbar = ((MainActivity) getActivity()).toolbar;
            centerTitle = toolbar.findViewById(R.id.center_title);
            centerTitle.setText("Route Tracker");
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        sp = new Shared();
        // The stored child supplies the first name for the empty message and the school and child
        // ids used in the request path.
        currentChild = sp.getCurrentChiled(getActivity());

        mainLayout = view.findViewById(R.id.main_lay);
        defaultText = view.findViewById(R.id.text_2);
        defaultText.setText(Html.fromHtml(currentChild.getFirstname() + " is not using school transport"));
        emptyContentLay = view.findViewById(R.id.empty_content_lay);
        viewPager = view.findViewById(R.id.viewpager);
        // Keeps one page on each side of the current tab alive.
        viewPager.setOffscreenPageLimit(1);
        viewPagerTab = view.findViewById(R.id.viewpagertab);
        // Routes are fetched until a view creation sends the request; later recreations reuse the loaded pages
        if (requestCount == 0) {
            // With no connection, no request is sent and requestCount stays zero, so the next view
            // creation tries again.
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);
                String token = sp.getUserToken(getContext());
                String url = "https://api.school-transport.example/Prod/api/Specific_Child_Routes/" + currentChild.getSchoolid() + "/" + currentChild.get_id();
                VolleyService mVolleyService = new VolleyService(RouteFragment.this);
                // "402" is the tag passed back to the callbacks; notifySuccess ignores replies
                // carrying any other tag.
                mVolleyService.tokenBase(Request.Method.GET, url, null, "402", token);
                requestCount++;

            } else {
                ((MainActivity) getActivity()).showSnack();
            }
        }else {
            // Rebinding path: a new adapter is needed because the ViewPager belongs to the freshly
            // inflated view.
            if (pagerItems.size() > 0) {
                mPagerAdapter = new MypagerAdapter(getChildFragmentManager(), pagerItems);
                viewPager.setAdapter(mPagerAdapter);
                viewPagerTab.setViewPager(viewPager);
                emptyContentLay.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }else {
                emptyContentLay.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        if (requestType.equals("402")) {
            if (getActivity() != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        JSONArray jsonArray = jsonObject.getJSONArray("details");
                        if (jsonArray.length() > 0) {
                            // Clearing all three lists first stops a repeated reply from adding
                            // duplicate tabs.
                            title.clear();
                            pagerItems.clear();
                            viewPager.setVisibility(View.VISIBLE);
                            viewPagerTab.setVisibility(View.VISIBLE);
                            routes.clear();
                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<RoutesModel>>() {
                            }.getType();
                            List<RoutesModel> routeModels = gson.fromJson(jsonArray.toString(), listType);
                            routes.addAll(routeModels);
                            // Case-insensitive sort by route name, so "bus b" and "Bus A" become
                            // "Bus A" then "bus b". The index passed to newInstance is this sorted
                            // position.
                            Collections.sort(routes, (o1, o2) -> o1.getRouteName().compareToIgnoreCase(o2.getRouteName()));

                            for (int i = 0; i < routes.size(); i++) {
                                pagerItems.add(new PagerItem(routes.get(i).getRouteName(),
                                        RouteTrackerFragment.newInstance(i, routes.get(i).getRouteName(), routes.get(i).get_id())));

                            }
                            if (pagerItems.size() > 0) {
                                mPagerAdapter = new MypagerAdapter(getChildFragmentManager(), pagerItems);
                                viewPager.setAdapter(mPagerAdapter);
                                viewPagerTab.setViewPager(viewPager);
                            }
                        } else {
                            // A successful reply with an empty details array means the child has
                            // no routes, so the empty message is shown.
                            emptyContentLay.setVisibility(View.VISIBLE);
                            mainLayout.setVisibility(View.GONE);
                        }
                    } else {
                        String message = jsonObject.getString("message");
                        // A false status shows the empty layout whatever the message says.
                        emptyContentLay.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A missing key or wrong JSON type falls back to the empty layout instead of
                    // leaving the screen blank.
                    e.printStackTrace();
                    emptyContentLay.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Errors other than NetworkError or ServerError only close the dialog and leave the layout
        // unchanged.
        MyProgressDialog.dismiss();
        // A network failure only shows the activity's snackbar; requestCount was already
        // incremented, so the request is not repeated on the next view creation.
        if (error instanceof NetworkError) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof ServerError) {
            try {
                String err = new String(error.networkResponse.data, "utf-8");
                // The status is stored before the body is parsed, so a non-JSON body still reaches
                // the 498 check below.
                statuscode = error.networkResponse.statusCode;
                JSONObject json = new JSONObject(err);
                String message = json.getString("message");
            } catch (JSONException | UnsupportedEncodingException e) {
            }
            if (getActivity() != null) {
                // A 498 status hands off to the activity's logout call, with this fragment as the
                // callback target; any other server error shows the empty layout.
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    emptyContentLay.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }
            }

        }

    }


    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // Closes the dialog if the view goes away before a reply arrives, so it does not stay on
        // screen after the fragment's view is gone.
        MyProgressDialog.dismiss();
        super.onDestroyView();
    }


}
