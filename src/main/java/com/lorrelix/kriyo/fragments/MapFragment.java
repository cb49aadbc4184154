/*
 * Shows a bus's position for one route on a Google Map by polling the server. The route id and the
 * trip-ended flag come from the arguments, the interval from the current child's settings, and the
 * token from Shared. When the embedded SupportMapFragment is ready, a Handler runnable either
 * sends the "map" request or, once the trip has ended, shows a one-button alert, and then
 * schedules itself again. notifySuccess moves the single marker to the returned lat/lng.
 * notifyError shows a snackbar, stops polling and logs out on 498, or shows the alert. Polling is
 * removed in onDestroyView and onDestroy.
 */
package com.lorrelix.kriyo.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements IResult {

    private GoogleMap mgoogleMap;
    private BitmapDescriptor icon;

    private Handler handler;
    private Runnable runnable;
    /**
     * Seconds between polls. A MapGetInterval of "30" on the current child makes it 30, i.e. 30000
     * ms; a value that is not an integer throws in onCreate.
     */
    private int interval = 15;   //interval in seconds to be used in Handler delay
    private Shared sp;
    private Details currentChild;
    private Marker marker;
    private String routeId, token;

    /**
     * Read from the "isTripEnd" argument; false when there are no arguments. Nothing here changes
     * it afterwards.
     */
    private boolean isTripEnded;

    private TextWithSingleButtonPopup alertDialog;

    /**
     * Makes the zoom animation in setMarker run only on the first position received.
     */
    private boolean isZoomed = false;

    public MapFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = new Shared();
        currentChild = sp.getCurrentChiled(getActivity());
        if (currentChild != null && currentChild.getMapGetInterval() != null) {
            interval = Integer.parseInt(currentChild.getMapGetInterval());
        }
        token = sp.getUserToken(getContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            routeId = bundle.getString("routeId");
            isTripEnded = bundle.getBoolean("isTripEnd");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        icon = BitmapDescriptorFactory.fromResource(R.drawable.bus);

        // The layout must contain a SupportMapFragment with id R.id.map in the child fragment
        // manager.
        final SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mgoogleMap = googleMap;
                //initialize the runnable
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Once the trip has ended, no more requests are sent; each tick only makes
                        // sure the alert is showing.
                        if (isTripEnded) {
                            setAlert();
                        } else {
                            subscribeToUpdates();
                        }
                        // The runnable reposts itself, every 15000 ms at the default, until
                        // onDestroyView, onDestroy or a 498 error removes it.
                        handler.postDelayed(this, interval * 1000); //service call every interval seconds
                    }
                };

                //start handler as soon as the map is ready //use post so as not to block UI thread
                handler = new Handler();
                // post runs the first tick at once; later ticks wait interval seconds.
                handler.post(runnable);
            }
        });

        return view;
    }


    /**
     * Needs currentChild to be set. Sends the school id and route id as JSON, and the response
     * comes back tagged "map".
     */
    private void subscribeToUpdates() {

        JSONObject reqJSON = new JSONObject();
        try {
            reqJSON.put("schoolid", currentChild.getSchoolid());
            reqJSON.put("routeid", routeId);

            VolleyService mVolleyService = new VolleyService(MapFragment.this);
            mVolleyService.tokenBase(Request.Method.POST, "https://notices-api.example/Prod/api/getTrasportMap", reqJSON, "map", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The alert is built once, so its text is fixed when it is first shown. "not started" is used
     * when setAlert is called from notifyError while the trip has not ended.
     */
    private void setAlert() {
        String text = "Driver didn't start the trip yet!";
        if (isTripEnded)
            text = "Trip is ended";

        if (getActivity() != null) {
            if (alertDialog == null) {
                alertDialog = new TextWithSingleButtonPopup(getActivity(), text, new TextWithSingleButtonPopup.btnClickListener() {
                    @Override
                    public void onClickBtn() {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).safelyPopUpTransact("MapFrag");
                        }
                    }
                });
                // Touching outside or pressing back does nothing; only the button closes it, and
                // it pops the "MapFrag" transaction.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    alertDialog.show();
                }
            } else {
                if (!alertDialog.isShowing()) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        }

    }


    private void setMarker(String latStr, String lonStr) {
        // Clearing first keeps exactly one marker on the map.
        mgoogleMap.clear();
        double lat = Double.parseDouble(latStr);
        double lon = Double.parseDouble(lonStr);
        LatLng currLocation = new LatLng(lat, lon);
        marker = mgoogleMap.addMarker(new MarkerOptions().position(currLocation).icon(icon));
        LatLngBounds.Builder bc = new LatLngBounds.Builder();
        bc.include(marker.getPosition());
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Every update centres the camera on the new position at zoom 16.
        mgoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLocation, 16)); // zoom level has to be between 0 and 21
        if (!isZoomed) {
            mgoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
            isZoomed = true;
        }
    }

    @Override
    public void onDestroy() {
        // Also removed here in case the fragment is destroyed while a tick is still scheduled.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The polling belongs to this view's map; a recreated view starts its own in onMapReady.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismissDilog();
            }
        }
    }

    /**
     * Callback method of the VOLLEY interface will be called once the service is completed
     */
    @Override
    public void notifySuccess(String requestType, Object response) {

        // Responses that arrive after detaching are dropped, since setMarker needs resources.
        if (getActivity() == null) return;
        if (requestType.equals("map")) {
            JSONObject jsonObject = (JSONObject) response;
            try {
                // A false status leaves the previous marker where it is.
                boolean ispresent = jsonObject.getBoolean("status");
                if (ispresent) {
                    jsonObject = jsonObject.getJSONObject("details");
                    setMarker(jsonObject.getString("lat"), jsonObject.getString("lng"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        if (getActivity() == null) return;

        if (requestType.equals("map")) {

            // Errors other than NetworkError or ServerError (for example, timeouts) do nothing,
            // and polling continues.
            if (error instanceof NetworkError) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSnack();
                }
            }
            if (error instanceof ServerError) {
                String errDescription = null;
                try {
                    String errResponse = new String(error.networkResponse.data, "utf-8");
                    int statuscode = error.networkResponse.statusCode;
                    JSONObject res = new JSONObject(errResponse);
                    errDescription = res.getString("message");
                    // Unlike MainFragment, the code is checked only after the body parses as JSON,
                    // so a 498 with a non-JSON body shows the alert instead of logging out.
                    // Polling is stopped before logout so no more requests go out with the
                    // rejected token.
                    if (statuscode == 498) {
                        if (getActivity() != null) {
                            if (handler != null && runnable != null) {
                                handler.removeCallbacks(runnable);
                            }
                            ((MainActivity) getActivity()).calAPILogout(MapFragment.this);
                        }
                    } else {
                        setAlert();
                    }
                } catch (JSONException | UnsupportedEncodingException er) {
                    setAlert();
                }
            }

        }
    }


}
