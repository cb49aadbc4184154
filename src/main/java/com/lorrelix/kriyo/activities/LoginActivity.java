/*
 * Runs the sign-in screen for the app. On create it either forwards a user who already has a
 * stored token and details to SplashActivity, or builds the phone and password form, wires its
 * listeners and asks the server for the latest app version. The login and forgot-password buttons
 * check the input and then send requests through VolleyService, with this activity as the IResult
 * callback. notifySuccess and notifyError branch on the request tag to store results in Shared,
 * choose the current child, show popups or open the next screen. onStop cancels the version check,
 * and onDestroy dismisses any dialog still showing.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.hbb20.CCPCountry;
import com.hbb20.CountryCodePicker;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.LogoutUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.TextWithSingleButtonPopup;
import com.lorrelix.kriyo.utils.UpdatePopUp;
import com.lorrelix.kriyo.utils.VersionCheck;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every Volley result through notifySuccess and notifyError and tells them apart by the
 * string tag given when each request was made: "login", "update0", "fp", "126" and
 * "parentinvalid".
 */
public class LoginActivity extends AppCompatActivity implements IResult {

    EditText mPhoneNumber;
    /**
     * Filled from the trimmed field text when a button is pressed, then read by calLoginApi and
     * calForgetPasswordApi, so those calls rely on the click handler having run first.
     */
    String phoneNumber;
    String passWord;
    EditText mPassword;
    Button btnLogin;
    TextView forgetpassword;
    private Shared sp;
    /**
     * Holds the HTTP status of the last server error read in notifyError; 498 there is treated as
     * an expired session.
     */
    int statuscode;
    private CoordinatorLayout coordinatorLayout;
    private UpdatePopUp updatePopUp;
    private CountDownTimer counterThread;
    /**
     * Built once, on the first 498 response, and reused for any later ones, so at most one
     * session-expired popup object exists.
     */
    private TextWithSingleButtonPopup alertPopup;
    private CountryCodePicker loginCcp;
    private ImageView showHideImage;
    private View columnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags crash reports from this session with the environment, so they can be told apart
        // when read back.
        FirebaseCrashlytics.getInstance().setCustomKey("Environment", "Prod");
        setContentView(R.layout.new_act_login_lay);
        // Colours the status bar on API 21 and later; older versions keep the theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        sp = new Shared();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Fetching the push token is asynchronous, so the device id it stores may not be ready
        // before the user taps login.
        subscribeToPushService();

        // Both a token and saved child details are needed to skip the form; if either is missing,
        // the user must log in again.
        if (sp.getUserToken(this)!=null && sp.getDetails(this) !=null) {
            Intent inMainHome = new Intent(LoginActivity.this, SplashActivity.class);
            inMainHome.addCategory(Intent.CATEGORY_HOME);
            inMainHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes on whatever extras started this activity, so SplashActivity gets them as if
            // launched directly.
            if (getIntent().getExtras() != null) {
                inMainHome.putExtras(getIntent().getExtras());
            }
            startActivity(inMainHome);
            // Finishes here so that Back from the next screen does not return to the login form.
            finish();
        }
        else {
            // initView must run before setViewListeners, because the listeners use the view fields
            // it fills in.
            initView();
            setViewListeners();
            if (haveNetworkConnection()) {
                // Version check with tag "update0"; notifySuccess handles it and onStop cancels it
                // if it is still pending.
                new VolleyService(this).Login(Request.Method.GET, "https://api.parentapp.example/Prod/api/Version/Sunny MeadowsAndroid", null, "update0");
            } else {
                showSnack();
            }
        }
    }

    private void setViewListeners() {
        // Sets the digit limit for the chosen country: India and the US allow 10, every other
        // country 12. Only India uses the hint "Mobile Number".
        loginCcp.setOnCountryChangeListener(() -> {
            if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                setEditTextMaxLength(mPhoneNumber,10);
                mPhoneNumber.setHint("Mobile Number");
            } else {
                mPhoneNumber.setHint("Phone Number");
                if (loginCcp.getSelectedCountryNameCode().equals("US")) {
                    setEditTextMaxLength(mPhoneNumber,10);
                } else {
                    setEditTextMaxLength(mPhoneNumber,12);
                }
            }
        });
        // Runs after the listener above is attached, so if setting the country notifies that
        // listener, the length limit and hint follow the detected country.
        setDefaultCountryCode();
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The picker and separator stay hidden while the number field is blank after
                // trimming, so a field of spaces only counts as empty.
                if (s.toString().trim().length() == 0) {
                    loginCcp.setVisibility(View.GONE);
                    columnView.setVisibility(View.GONE);
                } else {
                    loginCcp.setVisibility(View.VISIBLE);
                    columnView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The show/hide icon can be tapped only while the password holds some non-space
                // text.
                if (s.toString().trim().length() == 0) {
                    disableShowImage();
                } else {
                    enableShowImage();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showHideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation means the password is shown as plain text. Tapping masks
                // it and sets the show icon; otherwise it unmasks and sets the hide icon. Either
                // way the cursor goes back to the end of the text.
                if (mPassword.getTransformationMethod() == null) {
                    mPassword.setTransformationMethod(new PasswordTransformationMethod());
                    showShowImage();
                    mPassword.setSelection(mPassword.getText().length());
                    LoginActivity.hideKeyboard(LoginActivity.this);

                }else{
                    mPassword.setTransformationMethod(null);
                    showHideImage();
                    mPassword.setSelection(mPassword.getText().length());
                    LoginActivity.hideKeyboard(LoginActivity.this);
                }

            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION drops the flag bits so only the action is compared.
                // Returning false leaves the keyboard's default handling in place.
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch(result) {
                    case EditorInfo.IME_ACTION_DONE:
                        LoginActivity.hideKeyboard(LoginActivity.this);
                        break;
                }
                return false;
            }
        });
        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch(result) {
                    case EditorInfo.IME_ACTION_NEXT:
                        // Pressing Next on the number field makes sure the password starts masked,
                        // with the matching icon.
                        showShowImage();
                        mPassword.setTransformationMethod(new PasswordTransformationMethod());
                        mPassword.setCursorVisible(true);
                        break;
                }
                return false;
            }
        });
        btnLogin.setOnClickListener(v -> {
            phoneNumber = mPhoneNumber.getText().toString().trim();
            passWord = mPassword.getText().toString().trim();
            // Checks run in order: number present, then the number rules for India and the US,
            // then password present and at least 6 characters. Only the first failure shows a
            // toast. Other countries need only a non-empty number, up to the 12-digit filter.
            if (phoneNumber.length() == 0) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter Phone Number");
                }
            }
            else if ((loginCcp.getSelectedCountryNameCode().equals("IN")||loginCcp.getSelectedCountryNameCode().equals("US"))&&
                    (!(mPhoneNumber.getText().toString().trim().length() == 10)||mPhoneNumber.getText().toString().trim().startsWith("0"))) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter a valid Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter a valid Phone Number");
                }
            }
            else if (passWord.length() == 0) {
                AppController.getInstance().setToast("Enter Password");
            } else if (passWord.length() < 6) {
                AppController.getInstance().setToast("Invalid Password");
            } else {
                calLoginApi();
            }
        });
        // Uses the same number checks as login, but no password is needed before requesting a
        // reset.
        forgetpassword.setOnClickListener(v -> {
            phoneNumber = mPhoneNumber.getText().toString().trim();
            if (phoneNumber.length() == 0) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter Phone Number");
                }
            }
            else if ((loginCcp.getSelectedCountryNameCode().equals("IN")||loginCcp.getSelectedCountryNameCode().equals("US"))&&
                    (!(mPhoneNumber.getText().toString().trim().length() == 10)||mPhoneNumber.getText().toString().startsWith("0"))) {
                if (loginCcp.getSelectedCountryNameCode().equals("IN")) {
                    AppController.getInstance().setToast("Enter a valid Mobile Number");
                } else {
                    AppController.getInstance().setToast("Enter a valid Phone Number");
                }
            } else {
                calForgetPasswordApi();
            }

        });
    }

    private void enableShowImage(){
        showHideImage.setClickable(true);
        showHideImage.setEnabled(true);
    }

    private void disableShowImage(){
        showHideImage.setClickable(false);
        showHideImage.setEnabled(false);
    }

    private void showShowImage(){
        showHideImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_noun_show_password));
    }

    private void showHideImage(){
        showHideImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_noun_hide_icon));
    }

    /**
     * Picks the starting country in order: the network country ISO, then the locale country, then
     * "IN". "IN" is also used when the picker library's master list does not know the detected
     * code.
     */
    private void setDefaultCountryCode() {
        TelephonyManager tRM = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String cDetect = tRM.getNetworkCountryIso();
        if (cDetect == null || cDetect.isEmpty()) {
            cDetect = getResources().getConfiguration().locale.getCountry();
        }
        if (cDetect == null || cDetect.isEmpty()) {
            loginCcp.setCountryForNameCode("IN");
        } else {
            CCPCountry country = CCPCountry.getCountryForNameCodeFromLibraryMasterList(this, CountryCodePicker.Language.ENGLISH, cDetect);
            if (country != null) {
                loginCcp.setCountryForNameCode(cDetect);
            } else {
                loginCcp.setCountryForNameCode("IN");
            }
        }
    }

    private void calForgetPasswordApi() {
        if (haveNetworkConnection()) {
            // Saves the number and country code before the request, so later screens and the 498
            // handler can read them from Shared.
            sp.saveUserMobile(this, phoneNumber);
            sp.saveCcp(this, loginCcp.getSelectedCountryCodeWithPlus());
            FirebaseCrashlytics.getInstance().setCustomKey("Mobile Number", loginCcp.getSelectedCountryCodeWithPlus()+phoneNumber);
            JSONObject urlParams = new JSONObject();
            try {
                urlParams.put("mobile", phoneNumber);
                urlParams.put("countryCode", loginCcp.getSelectedCountryCodeWithPlus());
                // The progress dialog appears only once the body is built; if building it throws,
                // no dialog or request is started.
                MyProgressDialog.show(this, R.string.wait_message);
                // The reply arrives under tag "fp" in notifySuccess, which decides between email
                // and number verification.
                new VolleyService(this).tokenBase(Request.Method.POST, "https://api.parentapp.example/Prod/api/ParentForgotPassword", urlParams, "fp", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            showSnack();
        }
    }

    private void calLoginApi() {
        // The device id is the push token that subscribeToPushService stored; here it is sent with
        // a fixed prefix.
        String deviceID = sp.getDeviceId(this);
        String manufacturer = Build.BRAND;
        String model = android.os.Build.MODEL;
        String modelName = manufacturer + " " + model;
        String androidOS = Build.VERSION.RELEASE;
        String appversion = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, appversion stays null, and org.json's put with a null
            // value leaves the key out of the body.
            appversion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject urlParams = new JSONObject();
        try {
            urlParams.put("countryCode", loginCcp.getSelectedCountryCodeWithPlus());
            urlParams.put("mobile", phoneNumber);
            urlParams.put("password", passWord);
            urlParams.put("deviceid", "SunnyMeadowscrede/"+deviceID);
            urlParams.put("platform", "android");
            urlParams.put("AndroidmodelName", modelName);
            urlParams.put("Androidappversion", appversion);
            urlParams.put("AndroidOS", androidOS);
            urlParams.put("FranchiseId", "f_5d68e156268bf50001751a70");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hides the keyboard before the network check, so it is hidden even when only the offline
        // snackbar follows.
        hideKeyboard(this);
        if (haveNetworkConnection()) {
            MyProgressDialog.show(this, R.string.wait_message);
            // Sent with tag "login"; notifySuccess stores the token and details or shows the
            // server's message.
            new VolleyService(this).Login(Request.Method.POST, "https://api.parentapp.example/Prod/api/parent_Login", urlParams, "login");
        }
        else {
            showSnack();
        }
    }

    private void initView() {
        mPhoneNumber = findViewById(R.id.et_mobile_number);
        mPassword = findViewById(R.id.et_password);
        forgetpassword = findViewById(R.id.forget_password);
        btnLogin = findViewById(R.id.btn_login);
        loginCcp = findViewById(R.id.ccp);
        loginCcp.registerCarrierNumberEditText(mPhoneNumber);
        showHideImage = findViewById(R.id.show_hide_image);
        columnView = findViewById(R.id.column_separate);
        loginCcp.registerCarrierNumberEditText(mPhoneNumber);
        // The picker and separator start hidden, matching the number watcher's state for an empty
        // field.
        loginCcp.setVisibility(View.GONE);
        columnView.setVisibility(View.GONE);
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        JSONObject obj;
        switch (requestType) {
            case "login":
                obj = (JSONObject) response;
                try {
                    // The token is saved before status is checked, so it is stored even when login
                    // fails.
                    String token = obj.getString("token");
                    sp.saveUsertoken(this, token);
                    if (obj.getBoolean("status")) {
                        sp.saveUserMobile(this, mPhoneNumber.getText().toString().trim());
                        sp.savepassword(this, mPassword.getText().toString().trim());
                        sp.saveCcp(this, loginCcp.getSelectedCountryCodeWithPlus());
                        // Stores the raw details array, then parses it into a List of Details with
                        // Gson; the TypeToken keeps the generic element type.
                        JSONArray array = obj.getJSONArray("details");
                        sp.saveDetails(this, array.toString());
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<com.lorrelix.kriyo.models.Details>>(){}.getType();
                        List<Details> detailsArrayList = gson.fromJson(array.toString(),listType);
                        // Must run after the mobile number is saved above, because reArrangeData
                        // finds the matching parent by that stored number.
                        reArrangeData(detailsArrayList);
                        MyProgressDialog.dismiss();
                        Intent inMainHome = new Intent(LoginActivity.this,SplashActivity.class);
                        // fromLogin tells SplashActivity that it was opened by a fresh login
                        // rather than a stored session.
                        inMainHome.putExtra("fromLogin",true);
                        inMainHome.addCategory(Intent.CATEGORY_HOME);
                        inMainHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        if (getIntent().getExtras() != null) {
                            inMainHome.putExtras(getIntent().getExtras());
                        }
                        startActivity(inMainHome);
                        finish();

                    } else {
                        // On status false, shows the server's message; getString throws if the key
                        // is absent, so the null check seldom matters.
                        MyProgressDialog.dismiss();
                        String message = obj.getString("message");
                            if (message != null) {
                                AppController.getInstance().setToast(message);
                            }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The versions are compared for exact string equality, so any difference triggers the
            // check, not only an older device. For example, device "2.0.9" against latest "2.1.0"
            // with recommendUpdate true shows the popup, while matching strings never do.
            case "update0":
                obj = (JSONObject) response;
                try {
                    boolean status = obj.getBoolean("status");
                    if (status) {
                        JSONObject details = obj.getJSONObject("details");
                        String latestVersion = details.getString("version");
                        Boolean hardUpdate = details.getBoolean("forceUpdate");
                        Boolean softUpdate = details.getBoolean("recommendUpdate");
                        VersionCheck versionCheck = new VersionCheck(this);
                        String appversion = versionCheck.getDeviceVersion();
                        // The latest version is saved whether or not a popup is shown.
                        sp.savePlayStoreVer(this, latestVersion);
                        if (!appversion.equals(latestVersion)) {
                            if (hardUpdate || softUpdate) {
                                String msg = "You are using version " + appversion + "\n" + "Latest version available is " + latestVersion;
                                // The popup's action opens a fixed web address in a browser, shows
                                // a toast if no app can handle it, then dismisses the popup.
                                updatePopUp = new UpdatePopUp(this, () -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://parentapp.example")));
                                    } catch (ActivityNotFoundException anfe) {
                                        AppController.getInstance().setToast("No activity found");
                                    }
                                    updatePopUp.dismiss();
                                }, msg, hardUpdate, softUpdate);
                                updatePopUp.setCanceledOnTouchOutside(false);
                                // Skips showing the dialog if the activity is already finishing,
                                // since a dialog cannot attach to a closing window.
                                if (!isFinishing()){
                                    updatePopUp.show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "fp":
                obj = (JSONObject) response;
                try {
                    boolean status = obj.getBoolean("status");
                    if (status) {
                        String loginRequestUrl = obj.getString("url");
                        String email;
                        // A JSON null email becomes a Java null; a missing key would still throw
                        // at getString.
                        if (!obj.isNull("email")) {
                            email = obj.getString("email");
                        } else {
                            email = null;
                        }

                        String message = obj.getString("message");
                        MyProgressDialog.dismiss();
                        // An empty url with an email opens CheckPinActivity with isShowNo false.
                        // An empty url without an email only shows the message. A non-empty url
                        // opens CheckPinActivity with isShowNo true.
                        if (loginRequestUrl.isEmpty()) {
                            if (email!=null && !email.isEmpty()) {
                                Intent intent = new Intent(LoginActivity.this, CheckPinActivity.class);
                                intent.putExtra("email", email);
                                intent.putExtra("isShowNo", false);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                AppController.getInstance().setToast(message);
                            }
                        } else {
                            if (haveNetworkConnection()) {
                                // Calls the url the server returned under tag "126". No case
                                // handles that tag, so its result only reaches the dismiss after
                                // the switch.
                                new VolleyService(this).Login(Request.Method.GET, loginRequestUrl, null, "126");
                                Intent intent = new Intent(LoginActivity.this, CheckPinActivity.class);
                                if (email != null) {
                                    intent.putExtra("email", email);
                                }
                                intent.putExtra("isShowNo", true);
                                startActivity(intent);
                                finish();
                            }
                                else {
                                    showSnack();
                                }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Runs after every branch, including caught exceptions and unhandled tags such as "126",
        // so the progress dialog never stays up after a success callback.
        MyProgressDialog.dismiss();
    }

    /**
     * Chooses the current child and saves the user profile. If a favourite child id is stored, the
     * first entry with that id becomes current; with no favourite, the first entry does.
     */
    private void reArrangeData(List<Details> detailsArrayList) {
        String userFavchildId = sp.getUserFavID(this);
        if (userFavchildId != null) {
            for (int i = 0; i < detailsArrayList.size(); i++) {
                String childId = detailsArrayList.get(i).get_id();
                if (userFavchildId.equals(childId)) {
                    sp.saveCurentChiled(this, detailsArrayList.get(i));
                    break;
                }
            }
        }
        else {
            sp.saveCurentChiled(this, detailsArrayList.get(0));
        }
        Details details = sp.getCurrentChiled(this);
        // If nothing is stored as current after that step, the first entry is saved, so details2
        // below comes from Shared rather than straight from the list.
        if (details == null) {
            sp.saveCurentChiled(this, detailsArrayList.get(0));
        }
        Details details2 = sp.getCurrentChiled(this);
        FirebaseCrashlytics.getInstance().setCustomKey("School Name",details2.getSchoolname());
        String mNumber = sp.getUserMobile(this);
        FirebaseCrashlytics.getInstance().setCustomKey("Mobile Number",sp.getUserMobile(this));
        // Finds the first parent of the current child whose mobile equals the stored user mobile,
        // copies its fields into a UserProfile and saves it as JSON. Country codes are not
        // compared, and if no parent matches, the stored profile is left unchanged.
        for (int i = 0; i < details2.getParents().size(); i++) {
            String mobile = details2.getParents().get(i).getMobile();
            if (!mobile.equals(mNumber)) {
                continue;
            }
            Details.Parents parent = details2.getParents().get(i);
            UserProfile userProfile = new UserProfile();
            userProfile.set_id(parent.get_id());
            userProfile.setEmail(parent.getEmail());
            userProfile.setFirstname(parent.getFirstname());
            userProfile.setLastname(parent.getLastname());
            userProfile.setEmail(parent.getEmail());
            userProfile.setPassword(parent.getPassword());
            userProfile.setRelation(parent.getRelation());
            userProfile.setMobile(parent.getMobile());
            userProfile.setCountryCode(parent.getCountryCode());
            userProfile.setCountry(parent.getCountry());
            userProfile.setCoupon(parent.getCoupon());
            userProfile.setColorcode(parent.getColorcode());
            Gson gson = new Gson();
            String json = gson.toJson(userProfile);
            sp.saveUserProfle(this, json);
            FirebaseCrashlytics.getInstance().setCustomKey("User Name",parent.getFirstname());
            break;
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
       MyProgressDialog.dismiss();
        if (error instanceof NoConnectionError) {
            showSnack();
        } else if (error instanceof NetworkError) {
            showSnack();
        } else if (error instanceof ServerError) {
            MyProgressDialog.dismiss();
            String message = null;
            try {
                // Decodes the error body as UTF-8 JSON and records its status code. If the body is
                // not JSON, message stays null and no toast is shown.
                String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                statuscode = error.networkResponse.statusCode;

                JSONObject jsonObject = new JSONObject(responseBody);
                message = jsonObject.getString("message");
                if (message != null) {
                    AppController.getInstance().setToast(message);
                }

            } catch (JSONException jsonException) {
            }
            // A 498 status counts as an expired session. If a mobile number is stored, the stored
            // number, country code, token and device id are sent under tag "parentinvalid". The
            // popup is then shown whether or not that report was sent.
            if (statuscode == 498) {
                JSONObject urlParams = new JSONObject();
                String deviceID = sp.getDeviceId(this );
                try {
                    if (sp.getUserMobile(this) != null) {
                        String token = sp.getUserToken(this);

                        urlParams.put("mobile", sp.getUserMobile(this));
                        urlParams.put("countryCode", sp.getCcp(this));
                        urlParams.put("deviceid", "SunnyMeadowscrede/"+deviceID);
                        urlParams.put("token", token);
                        urlParams.put("platform", "android");
                        if (haveNetworkConnection()) {
                            new VolleyService(this).tokenBase(Request.Method.POST, "https://api.parentapp.example/Prod/api/Parent_Flag_Invalid", urlParams, "parentinvalid", null);
                        }else{showSnack();}
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (alertPopup==null) {
                    // The popup cannot be dismissed by touching outside or pressing Back, so its
                    // button, which runs LogoutUtils.errorHandle, is the only way out.
                    alertPopup = new TextWithSingleButtonPopup(this, "Your session has expired.\nPlease login again.", new TextWithSingleButtonPopup.btnClickListener() {
                        @Override
                        public void onClickBtn() {
                            LogoutUtils.errorHandle(LoginActivity.this);
                        }
                    });
                    alertPopup.setCanceledOnTouchOutside(false);
                    alertPopup.setCancelable(false);
                }
                if (!isFinishing()){
                    if (alertPopup!=null){
                        alertPopup.show();
                    }
                }

            }
            else {
                if (message != null) {
                    // Server errors from the "parentinvalid" report itself are not shown as a
                    // message.
                    if (!requestType.equals("parentinvalid")){
                        AppController.getInstance().setToast(message);
                    }
                }
            }
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever view has focus; returns
     * quietly if there is no activity or window.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        // Hide soft keyboard
        if (view instanceof EditText) {
            // Focus is read again because the dispatched touch may have moved it.
            view = getCurrentFocus();
            int ScrCoords[] = new int[2];
            view.getLocationOnScreen(ScrCoords);
            // Turns the raw screen point into the view's parent coordinates. For example, with the
            // view at screen x 100 and left 20, a touch at raw x 50 gives 50 + 20 - 100 = -30,
            // which is left of 20 and so outside.
            float x = event.getRawX() + view.getLeft() - ScrCoords[0];
            float y = event.getRawY() + view.getTop() - ScrCoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getWindow().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

    /**
     * Stores the push token as the device id, using a separate Shared instance. On failure it only
     * logs a warning, and any device id stored earlier stays in place.
     */
    private void subscribeToPushService() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("LoginActivity ", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        new Shared().saveDeviceId(LoginActivity.this,token);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true only when a network reported as WIFI or MOBILE is connected; other network
     * types do not count.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public void showSnack() {
        // Shows the snackbar only when the layout exists and is attached to a parent.
        if (coordinatorLayout != null) {
            if (coordinatorLayout.getParent() != null) {
                    Snackbar snackBar = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
                    View sbView = snackBar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    // Centres the text with text alignment on API 23 and later, and with gravity
                    // on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    snackBar.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a version check still pending under its tag, so its reply does not arrive once
        // the screen is stopped.
        new VolleyService(this).cancelRequest("update0");
    }

    public void setEditTextMaxLength(EditText editText, int length) {
        // Replaces every existing filter with one LengthFilter. The filter limits new input only,
        // so text already longer than the limit is not cut.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each popup is dismissed and cleared only if it is showing; a popup that is not showing
        // keeps its reference.
        if (updatePopUp!=null){
            if (updatePopUp.isShowing()){
                updatePopUp.dismissDilog();
                updatePopUp = null;
            }
        }
        if (alertPopup!=null){
            if (alertPopup.isShowing()){
                alertPopup.dismissDilog();
                alertPopup = null;
            }
        }
        if (counterThread!=null) {
            counterThread.cancel();
            counterThread = null;
        }
        // The progress dialog is dismissed through a static call, so it is cleared even if no
        // branch above dismissed it.
        MyProgressDialog.dismiss();
    }
}
