/*
 * Shows one child's notification preferences as eleven switches, loads them from the server when
 * the view is created, and sends them all back when the user saves. onViewCreated sets up the host
 * MainActivity toolbar, binds each row and its switch, and fires a GET request. VolleyService
 * reports the result to notifySuccess or notifyError with the request id "402" for the load or
 * "420" for the save. The switches are the only state between load and save: whatever they show
 * when the save button is pressed is what gets sent. A progress dialog is shown before each
 * request and dismissed by both callbacks and by onDestroyView.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements IResult {
    private static final String TAG = "NotificationsFragment";
    /**
     * Tappable rows; each one flips the switch of the same name, so the whole row acts as the
     * touch target.
     */
    RelativeLayout check,diary,food,calendar,health,photo,play,potty,sleep,star,video;
    /**
     * The switches hold the preference values; notifySuccess writes them and editsettings reads
     * them.
     */
    SwitchMaterial checkswitch,diaryswitch,foodswitch,calendarswitch,healthswitch,photoswitch,playswitch,pottyswitch,sleepswitch,starswitch,videoswitch;
    Button save;
    FragmentManager fm;
    /**
     * Source of the user mobile, country code, token and current child used to build both request
     * URLs.
     */
    Shared sp = new Shared();
    String childId,mobile;
    Details currentChild;
    /**
     * Set only when a ServerError carries a network response, and read right after that in
     * notifyError.
     */
    int statuscode;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar and drawer changes need the host activity, so they are skipped when the fragment
        // is detached.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            TextView title = ((MainActivity) getActivity()).toolbar.findViewById(R.id.center_title);
            title.setText("Notification Settings");
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);


        }

        check = view.findViewById(R.id.check);
        diary = view.findViewById(R.id.diary);
        food = view.findViewById(R.id.food);
        calendar = view.findViewById(R.id.calendar);
        health = view.findViewById(R.id.health);
        photo = view.findViewById(R.id.photo);
        play = view.findViewById(R.id.play);
        potty = view.findViewById(R.id.potty);
        sleep = view.findViewById(R.id.sleep);
        star = view.findViewById(R.id.star);
        video = view.findViewById(R.id.video);

        checkswitch = view.findViewById(R.id.checkswitch);
        diaryswitch = view.findViewById(R.id.diaryswitch);
        foodswitch = view.findViewById(R.id.foodswitch);
        calendarswitch = view.findViewById(R.id.calenderswitch);
        healthswitch = view.findViewById(R.id.healthswitch);
        photoswitch = view.findViewById(R.id.photoswitch);
        playswitch = view.findViewById(R.id.playswitch);
        pottyswitch = view.findViewById(R.id.pottyswitch);
        sleepswitch = view.findViewById(R.id.sleepswitch);
        starswitch = view.findViewById(R.id.starswitch);
        videoswitch = view.findViewById(R.id.videoswitch);

        // The view with id button_delete is the save button on this screen.
        save = view.findViewById(R.id.button_delete);



        save.setOnClickListener(v -> {
            // Connectivity is checked first; when offline a snackbar is shown and no request is
            // made.
            if(((MainActivity)getActivity()).haveNetworkConnection()){
                editsettings(sp.getUserMobile(getActivity()));
            }else {
                ((MainActivity)getActivity()).showSnack();
            }
        });


         // childId is kept in a field because editsettings builds its PUT URL from it after this
         // method returns.
         currentChild = sp.getCurrentChiled(getActivity());
         childId = currentChild.get_id();
         mobile = sp.getUserMobile(getActivity());
        String ccp = sp.getCcp(getActivity());
        if(((MainActivity)getActivity()).haveNetworkConnection()){

            // The dialog stays up until notifySuccess or notifyError dismisses it for request id
            // "402".
            MyProgressDialog.show(getActivity(),R.string.wait_message);
            String token = sp.getUserToken(getContext());
            VolleyService volleyService = new VolleyService(this);
            // GET with no body, authorised by the stored token; passing this to VolleyService
            // routes the reply back to this fragment under id "402".
            volleyService.tokenBase(Request.Method.GET, "https://api.backend.example/Prod/api/get_notification_settings_of_child/"+mobile+"/"+ccp+"/"+childId, null, "402",token);
        }else {
            ((MainActivity)getActivity()).showSnack();
        }





        // Flips the switch whatever its current state; the same pattern repeats for the ten rows
        // below.
        check.setOnClickListener(v -> {
            if(checkswitch.isChecked()){
                checkswitch.setChecked(false);
            }else {
                checkswitch.setChecked(true);
            }
        });

        diary.setOnClickListener(v -> {
            if(diaryswitch.isChecked()){
                diaryswitch.setChecked(false);
            }else {
                diaryswitch.setChecked(true);
            }
        });

        food.setOnClickListener(v -> {
            if(foodswitch.isChecked()){
                foodswitch.setChecked(false);
            }else {
                foodswitch.setChecked(true);
            }
        });

       calendar.setOnClickListener(v -> {
           if(calendarswitch.isChecked()){
               calendarswitch.setChecked(false);
           }else {
               calendarswitch.setChecked(true);
           }
       });

        health.setOnClickListener(v -> {
            if(healthswitch.isChecked()){
                healthswitch.setChecked(false);
            }else {
                healthswitch.setChecked(true);
            }
        });
        photo.setOnClickListener(v -> {
            if(photoswitch.isChecked()){
                photoswitch.setChecked(false);
            }else {
                photoswitch.setChecked(true);
            }
        });


        play.setOnClickListener(v -> {
            if(playswitch.isChecked()){
                playswitch.setChecked(false);
            }else {
                playswitch.setChecked(true);
            }
        });

        potty.setOnClickListener(v -> {
            if(pottyswitch.isChecked()){
                pottyswitch.setChecked(false);
            }else {
                pottyswitch.setChecked(true);
            }
        });

        sleep.setOnClickListener(v -> {
            if(sleepswitch.isChecked()){
                sleepswitch.setChecked(false);
            }else {
                sleepswitch.setChecked(true);
            }
        });

        star.setOnClickListener(v -> {
            if(starswitch.isChecked()){
                starswitch.setChecked(false);
            }else {
                starswitch.setChecked(true);
            }
        });

        video.setOnClickListener(v -> {
            if(videoswitch.isChecked()){
                videoswitch.setChecked(false);
            }else {
                videoswitch.setChecked(true);
            }
        });
    }



    /**
     * Builds a JSON body of eleven booleans from the current switch states and PUTs it for the
     * current child under request id "420". The key names must match the ones read in
     * notifySuccess, because a later load reads the saved values back with those keys.
     */
    private void editsettings(String mobile) {
        String ccp = sp.getCcp(getActivity());
        JSONObject obj = new JSONObject();
        try {
            obj.put("notify_videos", videoswitch.isChecked());
            obj.put("notify_health", healthswitch.isChecked());
            obj.put("notify_star", starswitch.isChecked());
            obj.put("notify_calender", calendarswitch.isChecked());
            obj.put("notify_play_learn", playswitch.isChecked());
            obj.put("notify_sleep", sleepswitch.isChecked());
            obj.put("notify_potty", pottyswitch.isChecked());
            obj.put("notify_food", foodswitch.isChecked());
            obj.put("notify_photos", photoswitch.isChecked());
            obj.put("notify_checkinout", checkswitch.isChecked());
            obj.put("notify_dairy", diaryswitch.isChecked());


            // Shown only after the body is built, so a JSONException never leaves a dialog with no
            // request behind it.
            MyProgressDialog.show(getActivity(),R.string.wait_message);
            String token = sp.getUserToken(getContext());
            VolleyService volleyService = new VolleyService(this);
            volleyService.tokenBase(Request.Method.PUT,"https://api.backend.example/Prod/api/Update_notification_settings/"+mobile+"/"+ccp+"/"+childId,obj, "420",token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifySuccess(String requestId, Object response) {
        // The two id checks are independent ifs; the ids are distinct, so at most one branch runs.
        if (requestId.equals("402")) {
            MyProgressDialog.dismiss();
            JSONObject res = (JSONObject) response;
            try {
                boolean status = res.getBoolean("status");
                // When status is false the switches keep the state they were inflated with, and
                // the dialog has already been dismissed.
                if (status) {
                    JSONArray array = res.getJSONArray("details");
                    // Only the first element of details is used. getBoolean throws when a key is
                    // missing, so the switches already set keep their new values and the rest stay
                    // unchanged. For example, if notify_food is missing, check-in and diary are
                    // updated and the other nine are not.
                    JSONObject obj = array.getJSONObject(0);
                    checkswitch.setChecked(obj.getBoolean("notify_checkinout"));
                    diaryswitch.setChecked(obj.getBoolean("notify_dairy"));
                    foodswitch.setChecked(obj.getBoolean("notify_food"));
                    calendarswitch.setChecked(obj.getBoolean("notify_calender"));
                    healthswitch.setChecked(obj.getBoolean("notify_health"));
                    photoswitch.setChecked(obj.getBoolean("notify_photos"));
                    playswitch.setChecked(obj.getBoolean("notify_play_learn"));
                    pottyswitch.setChecked(obj.getBoolean("notify_potty"));
                    sleepswitch.setChecked(obj.getBoolean("notify_sleep"));
                    starswitch.setChecked(obj.getBoolean("notify_star"));
                    videoswitch.setChecked(obj.getBoolean("notify_videos"));

                }
            }catch (JSONException e){
                e.printStackTrace();
            }

        }
        if (requestId.equals("420")){
            MyProgressDialog.dismiss();
            // optBoolean gives false when status is absent, so a reply without it is treated as a
            // failure and its message is shown; optString gives an empty string when there is no
            // message.
            if (!((JSONObject) response).optBoolean("status")) {
                AppController.getInstance().setToast(((JSONObject) response).optString("message"));
                return;
            }
            AppController.getInstance().setToast( "Saved Notification Settings");
            // The screen is popped only while the fragment is still attached, because the reply
            // can arrive after it has been detached.
            if(getActivity() != null){
                ((MainActivity) getActivity()).safelyPopUpTransact( "Notifications");
            }

        }
    }

    @Override
    public void notifyError(String requestId, VolleyError error) {
        // Connectivity errors only show the snackbar; the dialog is still dismissed further down.
        if (error instanceof NetworkError) {
            if(getActivity() != null){
                ((MainActivity) getActivity()).showSnack();
            }
        } else if (error instanceof NoConnectionError) {
            if(getActivity() != null){
                ((MainActivity) getActivity()).showSnack();
            }

        } else if (error instanceof ServerError) {
            String responseBody = null;
            String msg = null;

            // The status code is stored before the body is parsed, so a non-JSON body still
            // records the code. It only leaves msg null, and then no toast is shown.
            try {
                responseBody = new String(error.networkResponse.data, "utf-8");
                statuscode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseBody);
                msg = jsonObject.getString("message");

            } catch (JSONException e) {
            } catch (UnsupportedEncodingException errorr) {
            }

            if(getActivity() != null){
                // A status of 498 calls calAPILogout instead of showing the server message.
                if(statuscode == 498){
                    ((MainActivity) getActivity()).calAPILogout(this);
                }else if (msg != null) {
                    AppController.getInstance().setToast(msg);
                }
            }

        }
        // The dialog is dismissed here for both request ids, whatever kind of error occurred.
        if (requestId.equals("402")) {
            MyProgressDialog.dismiss();
        }
        else if (requestId.equals("420")){
            MyProgressDialog.dismiss();

        }

    }



    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under the name "Notification Settings".
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Notification Settings", getActivity().getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a dialog whose request is still pending, so it does not outlive this view.
        MyProgressDialog.dismiss();

    }

}
