/*
 * Shows the details of the current child's school. It fetches the school record with an
 * authenticated GET, parses the first entry of the response's details array into a SchoolModel,
 * and fills labels, an image pager and a horizontal follow-us list from it. onViewCreated starts
 * the request and then binds the views and click handlers. The response comes back through the
 * IResult callbacks notifySuccess or notifyError, and the contact, directions and share actions
 * read the result through the shared schoolModel field. Missing text values are shown as "-", and
 * the share text later uses that same marker to leave lines out. The host activity must be a
 * MainActivity, whose toolbar and navigation views are reconfigured here.
 */
package com.lorrelix.kriyo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.FollowUsAdapter;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.SchoolModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.GridItemDecoration;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.views.autoscollviewpager.AutoScrollViewPager;
import com.lorrelix.kriyo.views.autoscollviewpager.BaseViewPagerAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own IResult so VolleyService reports back to this fragment; requests are told apart
 * by the id string sent with them.
 */
public class ViewSchoolData extends Fragment implements IResult {

    /**
     * The currently selected child, read from Shared. Its school id builds the request path and
     * its school name becomes the toolbar title, so both are needed by onViewCreated.
     */
    Details student;
    private TextView txSchoolName, txLocality, txCity, txPrimaryContact, txSecondaryContact, txEmailAddress,
            txAddress, txWrokingDays,
            txTimings, txPrograms, txFollowUsHeader, txHintLocDirections;
    private AutoScrollViewPager myPager = null;
    private BaseViewPagerAdapter<String> mBaseViewPagerAdapter;
    Shared sp;
    private RecyclerView reViewFollowUs;
    private FollowUsAdapter followUsAdapter;
    /**
     * Handed to FollowUsAdapter by reference; schooldata refills it in place and then notifies the
     * adapter, so the field is never reassigned.
     */
    private ArrayList<SchoolModel.Followus> followAccountsList=new ArrayList<>();

    /**
     * Image URLs for the pager, cleared and refilled on each successful response.
     */
    private List<String> schoolImagesList = new ArrayList<>();
    /**
     * Copied from schoolModel on each tap of the directions row and read by openGoogleMap; a value
     * of exactly 0 in either one counts as no location.
     */
    private double scLt, scLng;
    /**
     * Stays null until a successful response is parsed; the contact, directions and share actions
     * check it or rely on it.
     */
    SchoolModel schoolModel;
    private LinearLayout layLocationDirections, laySecondaryContactValLay, layPrimaryContactValLay;

    /**
     * Status code of the last server error, kept as a field and compared against 498 in
     * notifyError.
     */
    int statuscode;
    private ImageView imgSecContactPhone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu is not called and the share item is never wired to
        // referSchool.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewschool, container, false);

    }

    /**
     * Taps on pager items are accepted but do nothing.
     */
    private BaseViewPagerAdapter.OnAutoViewPagerItemClickListener listener = new BaseViewPagerAdapter.OnAutoViewPagerItemClickListener<String>() {

        @Override
        public void onItemClick(int position, String item) {

        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sp = new Shared();
        // Read before the toolbar is set, because the child's school name becomes the centred
        // title.
        student = sp.getCurrentChiled(getActivity());

        if (getActivity() != null) {

            // While this screen is open it locks portrait, locks the drawer, hides the bottom
            // navigation, child picker, child image and notification icon, and shows the school
            // name as the title.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((MainActivity) getActivity()).lockDrawer();

            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);

            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);

            ((MainActivity) getActivity()).centerTitle.setText(student.getSchoolname());

            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);

            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);

        }

        // The request starts before the views are bound below. schooldata uses those views and the
        // pager adapter, so it relies on the response arriving after this method has returned.
        calApi();


        initView(view);


        // Each pager image is loaded through AppController, with the placeholder drawable shown
        // until it arrives; no subtitle is set.
        mBaseViewPagerAdapter = new BaseViewPagerAdapter<String>(getActivity(), listener) {
            @Override
            public void loadImage(ImageView imageView, int position, String item) {
                AppController.getInstance().setImage(item, R.drawable.placeholder, imageView);
            }

            @Override
            public void setSubTitle(TextView textView, int position, String item) {
            }
        };

        myPager.setAdapter(mBaseViewPagerAdapter);


        // Country code and number are joined with no separator for dialing, so "+1" and "5550100"
        // give "+15550100", while the label shows "+1 - 5550100". If either part is missing the
        // tap is ignored.
        laySecondaryContactValLay.setOnClickListener(view1 -> {
            if (schoolModel!=null&&schoolModel.getSecondaryCN() != null && schoolModel.getSecondaryCC()!=null) {
                makeACall(schoolModel.getSecondaryCC() + schoolModel.getSecondaryCN());
            }
        });

        // Same rule as the secondary contact, applied to the primary number.
        layPrimaryContactValLay.setOnClickListener(view1 -> {
            if (schoolModel!=null&&schoolModel.getPrimaryCN() != null && schoolModel.getPrimaryCC()!=null) {
                makeACall(schoolModel.getPrimaryCC() + schoolModel.getPrimaryCN());
            }
        });

        layLocationDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Coordinates are read when the row is tapped, not when the data loads. A missing
                // model, a missing location or a zero coordinate all show the same toast.
                if (schoolModel != null && schoolModel.getLocation() != null) {
                    scLt = schoolModel.getLocation().getLat();
                    scLng = schoolModel.getLocation().getLon();
                    if (scLt != 0 && scLng != 0)
                        openGoogleMap();
                    else
                        setGPSNotAddedToast();

                }else{

                    setGPSNotAddedToast();
                }
            }
        });

    }

    private void setGPSNotAddedToast() {

        AppController.getInstance().setToast("School has not yet added GPS location");
    }


    /**
     * Looks up every view used later and gives the follow-us list a horizontal layout with
     * GridItemDecoration. It must run before myPager or any label is touched.
     */
    private void initView(View view1) {

        txFollowUsHeader = view1.findViewById(R.id.follow_us_header);
        myPager = view1.findViewById(R.id.viewPager);
        txSchoolName = view1.findViewById(R.id.tx_sch_name_val);
        txLocality = view1.findViewById(R.id.tx_locality_val);
        txCity = view1.findViewById(R.id.tx_city_val);
        txPrimaryContact = view1.findViewById(R.id.tx_primary_mobile_val);
        txSecondaryContact = view1.findViewById(R.id.tx_secondary_mobile_val);
        txEmailAddress = view1.findViewById(R.id.tx_email_val);
        txAddress = view1.findViewById(R.id.tx_address_val);
        txWrokingDays = view1.findViewById(R.id.tx_working_days_val);
        txTimings = view1.findViewById(R.id.tx_timings_val);
        txPrograms = view1.findViewById(R.id.tx_programs_val);
        layLocationDirections = view1.findViewById(R.id.location_coord_direct_lay);
        txHintLocDirections = view1.findViewById(R.id.location_header);
        laySecondaryContactValLay = view1.findViewById(R.id.lay_secondary_contact_val);
        layPrimaryContactValLay = view1.findViewById(R.id.lay_pri_contact_val);
        reViewFollowUs=view1.findViewById(R.id.follow_view);
        imgSecContactPhone = view1.findViewById(R.id.sec_mobile_icon);

        followUsAdapter=new FollowUsAdapter(getActivity(),followAccountsList);
        LinearLayoutManager followUsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        reViewFollowUs.setLayoutManager(followUsLayoutManager);
        reViewFollowUs.addItemDecoration(new GridItemDecoration(getActivity()));
        reViewFollowUs.setAdapter(followUsAdapter);
    }

    /**
     * Shows the progress dialog and sends the GET with the stored user token and request id "402",
     * which notifySuccess matches on. With no connection it shows MainActivity's snackbar instead,
     * and neither a request nor a dialog is started. Does nothing when the fragment is detached.
     */
    private void calApi() {

        if (getActivity() != null) {
            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                MyProgressDialog.show(getActivity(), R.string.wait_message);

                String token = sp.getUserToken(getContext());
                new VolleyService(this).tokenBase(Request.Method.GET, "https://api.schoolportal.example/Prod/api/details/School/" + student.getSchoolid(), null,
                        "402", token);
            } else {
                ((MainActivity) getActivity()).showSnack();
            }
        }
    }

    /**
     * Opens the dialer prefilled with "tel:" plus the number rather than placing the call; if
     * starting it throws, the exception is caught and nothing happens.
     */
    public void makeACall(String phone) {

        try {
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse("tel:" + phone));
            startActivity(call);
        } catch (Exception e) {
        }
    }

    @Override
    public void notifySuccess(String requestId, Object response) {

        // Only the school-details request is handled here. The dialog is dismissed before parsing,
        // so it closes even when the JSON does not hold the expected fields.
        if (requestId.equals("402")) {
            MyProgressDialog.dismiss();
            try {
                JSONObject object = (JSONObject) response;
                boolean status = object.getBoolean("status");
                if (status) {

                    JSONArray jsonArray = object.getJSONArray("details");

                    // A false status or an empty details array leaves schoolModel null and the
                    // screen unchanged; when several entries are sent, only the first is used.
                    if (jsonArray.length() > 0) {

                        Gson googleJson = new Gson();
                        // The entry is turned back into a string and mapped onto SchoolModel by
                        // Gson using field names.
                        Type type = new TypeToken<SchoolModel>() {
                        }.getType();
                        schoolModel = googleJson.fromJson(jsonArray.getJSONObject(0).toString(), type);

                        schooldata(schoolModel);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each field into its label and writes "-" when the value is null. Email, address,
     * working days, timings and programs also get "-" when empty, and email and address count
     * whitespace-only as empty. The primary contact label is set only when both of its parts
     * exist; otherwise it keeps the layout's text.
     */
    private void schooldata(SchoolModel schoolModel2) {

        if (schoolModel2 != null) {
            if (schoolModel2.getSchoolname() != null) {
                txSchoolName.setText(schoolModel2.getSchoolname());
            } else {
                txSchoolName.setText("-");
            }

            if (schoolModel2.getLocality() != null) {

                txLocality.setText(schoolModel2.getLocality());

            } else {
                txLocality.setText("-");
            }

            if (schoolModel2.getCity() != null) {

                txCity.setText(schoolModel2.getCity());

            } else {
                txCity.setText("-");
            }

            if (schoolModel2.getPrimaryCN() != null && schoolModel2.getPrimaryCC() != null) {

                txPrimaryContact.setText(schoolModel2.getPrimaryCC() + " - " + schoolModel2.getPrimaryCN());

            }

            // The secondary number is trimmed before both the emptiness test and display. Its
            // phone icon is hidden together with the "-".
            if (schoolModel2.getSecondaryCN() != null && schoolModel2.getSecondaryCC() != null && !schoolModel2.getSecondaryCN().trim().isEmpty()) {

                txSecondaryContact.setText(schoolModel2.getSecondaryCC() + " - " + schoolModel2.getSecondaryCN().trim());

                imgSecContactPhone.setVisibility(View.VISIBLE);

            } else {

                txSecondaryContact.setText("-");
                imgSecContactPhone.setVisibility(View.GONE);

            }

            if (schoolModel2.getEmail() != null && !schoolModel2.getEmail().trim().isEmpty()) {

                txEmailAddress.setText(schoolModel2.getEmail());

            } else {

                txEmailAddress.setText("-");
            }

            if (schoolModel2.getAddress() != null && !schoolModel2.getAddress().trim().isEmpty()) {

                txAddress.setText(schoolModel2.getAddress());

            } else {

                txAddress.setText("-");
            }

            if (schoolModel2.getWorkingdays() != null && !schoolModel2.getWorkingdays().isEmpty()) {

                txWrokingDays.setText(schoolModel2.getWorkingdays());

            } else {

                txWrokingDays.setText("-");
            }

            if (schoolModel2.getTimings() != null && !schoolModel2.getTimings().isEmpty()) {

                txTimings.setText(schoolModel2.getTimings());

            } else {

                txTimings.setText("-");
            }

            if (schoolModel2.getPrograms() != null && !schoolModel2.getPrograms().isEmpty()) {

                txPrograms.setText(schoolModel2.getPrograms());

            } else {

                txPrograms.setText("-");
            }


            // The local image list is cleared first so it holds only this response's URLs; the
            // pager is hidden when there are none.
            schoolImagesList.clear();

            if (schoolModel2.getPics() != null && schoolModel2.getPics().size() > 0) {
                myPager.setVisibility(View.VISIBLE);
                schoolImagesList.addAll(schoolModel2.getPics());
                if (schoolImagesList.size() > 0) {
                    myPager.setVisibility(View.VISIBLE);
                    mBaseViewPagerAdapter.add(schoolImagesList);
                }
            } else {
                myPager.setVisibility(View.GONE);
            }

            // The follow-us list is refilled in place. Its header and list are shown only when at
            // least one account exists, and the adapter is then notified of the change.
            followAccountsList.clear();

            if (schoolModel2.getFollowus()!=null&& schoolModel2.getFollowus().size()>0){

                followAccountsList.addAll(schoolModel2.getFollowus());

            }

            if (followAccountsList.size()>0){

                txFollowUsHeader.setVisibility(View.VISIBLE);
                reViewFollowUs.setVisibility(View.VISIBLE);

            }else{

                txFollowUsHeader.setVisibility(View.GONE);
                reViewFollowUs.setVisibility(View.GONE);

            }
            
            if (followUsAdapter!=null){
                
                followUsAdapter.notifyDataSetChanged();
            }
            


        }
    }

    @Override
    public void notifyError(String requestId, VolleyError error) {

        // The dialog is dismissed for every error. Network failures show the snackbar, server
        // errors are decoded further, and any other error type shows nothing more.
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            String message = null;
            try {
                // The body is decoded as UTF-8 and its "message" field is read; if decoding or
                // parsing fails, message stays null.
                String responseBody = new String(error.networkResponse.data, "utf-8");
                statuscode = error.networkResponse.statusCode;
                JSONObject errObj = new JSONObject(responseBody);
                message = errObj.getString("message");

            } catch (JSONException | UnsupportedEncodingException e2) {
            }

            if (getActivity() != null) {
                // Status 498 hands off to MainActivity's logout call with this fragment as the
                // callback; any other status shows the server message as a toast when there is
                // one.
                if (statuscode == 498) {

                    ((MainActivity) getActivity()).calAPILogout(this);

                } else if (message != null) {
                    AppController.getInstance().setToast(message);
                }
            }

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The pager is paused, resumed and destroyed along with the fragment so that it follows
        // the fragment's lifecycle.
        myPager.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        myPager.onResume();

        if (getActivity() != null) {

            // Reports this screen to Firebase Analytics as "View School" each time the fragment
            // resumes.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "View School",
                    getActivity().getClass().getSimpleName());

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myPager.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so that a dialog started by calApi does not remain after the view is
        // gone.
        MyProgressDialog.dismiss();
        super.onDestroyView();
    }


    /**
     * Builds the share text from what the labels currently show. Each optional line is added only
     * when its label is not "-"; for example, an email label of "-" drops the Email Address line
     * entirely. The school name comes from schoolModel, so sharing needs a loaded model, and any
     * exception while building or sending is caught and the share is dropped.
     */
    private void referSchool() {

        String hintSecNumber="";
        if (!txSecondaryContact.getText().toString().trim().equals("-")){

            hintSecNumber="\nSecondary Contact Number: " + txSecondaryContact.getText().toString().trim();
        }

        String hintEmail="";
        if (!txEmailAddress.getText().toString().trim().equals("-")){

            hintEmail="\nEmail Address: " + txEmailAddress.getText().toString().trim();
        }

        String hintAddress="";
            if (!txAddress.getText().toString().trim().equals("-")){

                hintAddress="\nAddress: " + txAddress.getText().toString().trim();
            }

        String hintWorkingDays="";
        if (!txWrokingDays.getText().toString().trim().equals("-")){

            hintWorkingDays="\nWorking Days: " +  txWrokingDays.getText().toString().trim();
        }

        String hindTimings="";
        if (!txTimings.getText().toString().trim().equals("-")){

            hindTimings="\nTimings: " + txTimings.getText().toString().trim();
        }

        String hintPrograms="";
        if (!txPrograms.getText().toString().trim().equals("-")){

            hintPrograms="\nPrograms: " + txPrograms.getText().toString().trim();
        }


        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing via Acorn Family App");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\nHey, my child is having a great experience in " + schoolModel.getSchoolname() + ". Sharing the school details" +
                    " with you. Check it out!!!" +
                    "\n\nSchool Name: " + schoolModel.getSchoolname() +
                    "\nPrimary Contact Number: " + txPrimaryContact.getText().toString() +
                    hintSecNumber+
                    hintEmail+
                    hintAddress+
                    hintWorkingDays+
                    hindTimings+
                    hintPrograms
            );
            try {
                // A chooser lets the user pick the target app; if no app can take the text, a
                // toast says so.
                startActivity(Intent.createChooser(sendIntent, "choose one"));
            } catch (ActivityNotFoundException ex) {
                AppController.getInstance().setToast("No activity found");
            }

        } catch (Exception e) {
        }

    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        // Makes the share item visible and gives its custom action view, rather than the menu item
        // itself, the click that runs referSchool.
        MenuItem item = menu.findItem(R.id.share);
        item.setVisible(true);
        View view = item.getActionView();
        view.setOnClickListener((v) -> {
            referSchool();
        });
    }

    /**
     * Checks the coordinates again, then asks the Google Maps app for directions with a query such
     * as daddr=12.5,77.25. setPackage limits the intent to that app, so when it is not installed
     * startActivity throws and the error is ignored.
     */
    private void openGoogleMap() {
        if (scLt != 0 && scLng != 0) {
            String mapsUrl = "http://maps.google.com/maps?daddr=" + scLt + "," + scLng;

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mapsUrl));
            intent.setPackage("com.google.android.apps.maps");
            try {
                startActivity(intent);
            } catch (Exception e) {

            }
        }

    }

}
