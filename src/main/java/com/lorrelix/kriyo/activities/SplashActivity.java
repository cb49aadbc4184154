/*
 * Launch screen that chooses the current child record, saves the matching parent profile and then
 * opens MainActivity. On a normal start it posts the stored credentials and device details to a
 * refresh endpoint through VolleyService, and the reply comes back to notifySuccess or notifyError
 * because the activity is the IResult callback. A successful reply replaces the saved details,
 * picks the current child again and forwards the launch extras to MainActivity. A 498 server error
 * reports the token as invalid and shows a session-expired popup that cannot be cancelled. With a
 * fromLogin extra no request is made, and a delayed Runnable posted in onResume opens MainActivity
 * instead.
 */
package com.lorrelix.kriyo.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.LogoutUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements IResult{

    /**
     * Delay in milliseconds before dismissSplash runs. onCreate raises it to 2000 when the
     * fromLogin extra is present, and only that path uses it.
     */
    private long SPLASH_DURATION = 1000;

    /**
     * mHandler and mRunnable are set only on the fromLogin path, so the null checks in onResume
     * and onPause keep the timer inactive otherwise.
     */
    private Handler mHandler;

    private Runnable mRunnable;

    private CountDownTimer counterThread;

    private Shared sp;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Child and school ids read from the jsonResult extra. When both are non-null, reArrangeData
     * picks the child matching both instead of the favourite.
     */
    private String stNotiChildID,stNotiSchoolID;

    /**
     * Built on the first 498 response and reused for later ones; onDestroy dismisses it if it is
     * still showing.
     */
    private TextWithSingleButtonPopup alertPopup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.little_bees_splash_layout);

        FirebaseCrashlytics.getInstance().setCustomKey("Environment", "Prod");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        sp = new Shared();

        sp.getUserToken(this);
        // Notification data arrives in the jsonResult extra and is parsed before reArrangeData, so
        // the current child can switch to the one the notification names. If schoolid is missing,
        // getString throws after childid is set, and because both ids must be non-null,
        // reArrangeData falls back to the favourite choice.
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("jsonResult")){
                try {
                    JSONObject jObject = new JSONObject(getIntent().getExtras().getString("jsonResult"));
                    stNotiChildID = jObject.getString("childid");
                    stNotiSchoolID = jObject.getString("schoolid");
                    reArrangeData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    reArrangeData();
                }}else{
                reArrangeData();
            }

        // Read after reArrangeData, so the school name tagged on crash reports belongs to the
        // child it just chose.
        Details currentChild = sp.getCurrentChiled(this);

        FirebaseCrashlytics.getInstance().setCustomKey("Mobile Number", sp.getUserMobile(this));

        FirebaseCrashlytics.getInstance().setCustomKey("School Name", currentChild.getSchoolname());

        if(sp.getuserProfile(this)!=null)
        FirebaseCrashlytics.getInstance().setCustomKey("User Name", sp.getuserProfile(this).getFirstname());

        // The fromLogin path skips the refresh request and only prepares dismissSplash. Every
        // other launch stays on the splash until the refresh reply arrives.
        if(getIntent().hasExtra("fromLogin")) {
            SPLASH_DURATION = 2000;
            mHandler = new Handler();
            mRunnable = this::dismissSplash;
        }else{
            calRefreshApi();//hit refresh account api
        }
    }

    @Override
    protected void onResume() {
        // The Runnable is posted here and removed in onPause, so the jump to MainActivity never
        // fires while the activity is in the background. Coming back starts the full delay again,
        // for example another 2000 ms after login.
        super.onResume();
        if (mHandler!=null && mRunnable!=null)
            mHandler.postDelayed(mRunnable, SPLASH_DURATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler!=null && mRunnable!=null)
            mHandler.removeCallbacks(mRunnable);
    }

    private void dismissSplash() {
        // Builds the same intent as the success branch of notifySuccess: CLEAR_TOP over
        // MainActivity, with all launch extras copied so notification data reaches the next
        // screen. finish removes the splash from the back stack.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(getIntent().getExtras()!=null){
            mainIntent.putExtras(getIntent().getExtras());
        }
        startActivity(mainIntent);
        finish();
    }

    /**
     * Builds the refresh body from the stored mobile, password, country code and device details,
     * then posts it with the stored token under request type "refresh". The progress dialog stays
     * up until notifySuccess or notifyError dismisses it. Without a connection only the snackbar
     * appears and the activity stays on the splash.
     */
    private void calRefreshApi(){
        JSONObject obj = new JSONObject();
        String modelName = String.format("%s %s", Build.BRAND, Build.MODEL);
        String OSname = Build.VERSION.RELEASE;
        String deviceID = sp.getDeviceId(this);

        // If the package lookup fails, appVersion stays null. JSONObject.put with a null value
        // removes the key, so the body then has no Androidappversion.
        String appVersion = null;
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            obj.put("mobile",sp.getUserMobile(this));
            obj.put("password", sp.getpassword(this));
            obj.put("countryCode", sp.getCcp(this));
            obj.put("platform","android");
            obj.put("AndroidmodelName",modelName);
            obj.put("Androidappversion",appVersion);
            obj.put("AndroidOS",OSname);
            obj.put("deviceid", "LittleBeescrede/"+deviceID);
            obj.put("FranchiseId","f_5d68e156268bf50001751a70");

            if(haveNetworkConnection()) {
                String un_Token = sp.getUserToken(this);
                MyProgressDialog.show(SplashActivity.this, R.string.wait_message);
                new VolleyService(SplashActivity.this).tokenBase(Request.Method.POST, "https://api.backend.example/Prod/api/Refreshing_Parent_Account", obj, "refresh", un_Token);
            }else{
                showSnack(); }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the list from getAllNetworkInfo and returns true if any WIFI or MOBILE entry is
     * connected. Other types, such as ethernet, are not counted.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * requestType is not read here, so every reply delivered to this callback goes through the
     * same status check. A true status saves the details array and picks the current child again,
     * then opens MainActivity. A false status dismisses the dialog and toasts the server message.
     * A reply without status or message throws JSONException, which is only printed.
     */
    @Override
    public void notifySuccess(String requestType, Object response) {

                JSONObject result = (JSONObject) response;
                try{
                    if(result.getBoolean("status")){
                        JSONArray details = result.getJSONArray("details");
                        sp.saveDetails(this,details.toString());

                        // Runs before the notification ids are cleared, so the saved list is
                        // searched for the notification's child first.
                        reArrangeData();

                        // Cleared after use so the notification target is applied once per launch.
                        stNotiSchoolID=null;
                        stNotiChildID=null;

                        MyProgressDialog.dismiss();

                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.addCategory(Intent.CATEGORY_HOME);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if(getIntent().getExtras()!=null){
                            mainIntent.putExtras(getIntent().getExtras());
                        }
                        startActivity(mainIntent);
                        finish();


                    }else{
                        MyProgressDialog.dismiss();
                        String msg = result.getString("message");
                        if(msg!=null)
                            AppController.getInstance().setToast(msg);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
    }

    @Override
    public void notifyError(String requestType,VolleyError error) {
        MyProgressDialog.dismiss();
        if (error instanceof NoConnectionError) {
            showSnack();
        } else if (error instanceof NetworkError) {
            showSnack();
        } else if (error instanceof ServerError){
            MyProgressDialog.dismiss();

            int responseCode = 0;

            try {
                String res = new String(error.networkResponse.data, "utf-8");
                // Read before the JSON is parsed, so a body that is not JSON still leaves
                // responseCode set for the 498 check.
                responseCode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(res);
                String msg = jsonObject.getString("message");
                if(msg!=null)
                    AppController.getInstance().setToast(msg);
            } catch (JSONException | UnsupportedEncodingException e) {
            }

            // On 498, if a mobile number is stored, the mobile, device id and token are posted to
            // the invalidation endpoint with no auth token and request type "parentinvalid". The
            // popup is then shown either way.
            if(responseCode == 498){

                //hit api
                JSONObject object=new JSONObject();
                String deviceID = sp.getDeviceId(this);
                try {
                    if(sp.getUserMobile(this)!=null) {
                        String un_Token = sp.getUserToken(this);
                        object.put("mobile", sp.getUserMobile(this));
                        object.put("countryCode", sp.getCcp(this));
                        object.put("deviceid", "LittleBeescrede/" + deviceID);
                        object.put("token", un_Token);
                        object.put("platform", "android");
                        if (haveNetworkConnection()) {
                            new VolleyService(this).tokenBase(Request.Method.POST, "https://api.backend.example/Prod/api/Parent_Flag_Invalid", object, "parentinvalid",null);
                        } else {
                            showSnack();
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

                // The popup cannot be cancelled, so its button is the only way out, and the button
                // hands off to LogoutUtils.errorHandle. The isFinishing check avoids showing a
                // dialog on an activity that is closing.
                if (alertPopup == null) {
                    alertPopup = new TextWithSingleButtonPopup(SplashActivity.this, "Your session has expired.\nPlease login again.",new TextWithSingleButtonPopup.btnClickListener(){

                        @Override
                        public void onClickBtn() {
                            LogoutUtils.errorHandle(SplashActivity.this);
                        }
                    });
                    alertPopup.setCanceledOnTouchOutside(false);
                    alertPopup.setCancelable(false);
                }
                if (!isFinishing() && alertPopup != null) {
                    alertPopup.show();
                }

            }
        }
    }

    public void showSnack(){
        // Returns silently when the layout is missing or detached from its parent.
        if(coordinatorLayout== null || coordinatorLayout.getParent()==null){
            return;
        }else {
            Snackbar snack = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
            View view = snack.getView();
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));
            TextView tv = view.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            // Text alignment needs API 23, so older versions centre the text with gravity instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            if (!this.isFinishing())
                snack.show();
        }
    }

    /**
     * Chooses the current child from the saved details in this order: the notification's child and
     * school pair, then the stored favourite id, then the first entry. If the pair or the
     * favourite matches no entry, there is no further fallback and the child saved earlier stays
     * current. With no favourite, get(0) throws IndexOutOfBoundsException on an empty list.
     */
    private void reArrangeData(){

        List<Details> _detailsList=sp.getDetails(this);

        if(stNotiChildID!=null && stNotiSchoolID!=null){
            for(Details _details:_detailsList){
                if(_details.get_id().equals(stNotiChildID) && _details.getSchoolid().equals(stNotiSchoolID)){
                    sp.saveCurentChiled(this,_details);
                    break;
                }
            }
        }else {
            String strFavUser = sp.getUserFavID(this);
            if(strFavUser !=null) {
                for (int i = 0; i < _detailsList.size(); i++) {
                    if(strFavUser.equals(_detailsList.get(i).get_id())){
                        sp.saveCurentChiled(this,_detailsList.get(i));
                        break;
                    }
                }
            }else{
                sp.saveCurentChiled(this,_detailsList.get(0));
            }
        }




        // Finds the parent whose mobile equals the stored mobile. For stored "222" and parents
        // with "111" and "222", the second parent is saved. The loop stops at the first match, and
        // with no match the earlier profile is left as it was.
        Details _details = sp.getCurrentChiled(this);
        String strMobile = sp.getUserMobile(this);
        for (Details.Parents parents:_details.getParents()){
            if(parents.getMobile().equals(strMobile)){

                //UserProfile saved in sharedpref
                UserProfile profile = new UserProfile();
                profile.set_id(parents.get_id());
                profile.setEmail(parents.getEmail());
                profile.setFirstname(parents.getFirstname());
                profile.setLastname(parents.getLastname());
                profile.setEmail(parents.getEmail());
                profile.setPassword(parents.getPassword());
                profile.setRelation(parents.getRelation());
                profile.setMobile(parents.getMobile());
                profile.setCountryCode(parents.getCountryCode());
                profile.setCountry(parents.getCountry());
                profile.setColorcode(parents.getColorcode());
                // The profile is stored as Gson JSON of a UserProfile built from the matching
                // parent's fields.
                Gson _gson = new Gson();
                String JSON = _gson.toJson(profile);
                sp.saveUserProfle(this,JSON);
                break;
            }
        }


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(alertPopup!=null && alertPopup.isShowing()){
            alertPopup.dismissDilog();
        }
        if(counterThread!=null)
            counterThread.cancel();
        MyProgressDialog.dismiss();
    }

}
