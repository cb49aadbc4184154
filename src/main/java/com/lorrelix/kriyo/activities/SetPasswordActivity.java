/*
 * Lets a user set a new password for the mobile number and country code stored in Shared, then
 * logs in with it straight away. Pressing submit checks connectivity and a minimum length of 6 and
 * posts the set-password request tagged "123". When that succeeds, notifySuccess posts a login
 * request tagged "128" built from the same field text plus device details. A successful login
 * stores the token, credentials and child details, and reArrangeData picks the current child and
 * parent profile before SplashActivity opens. A progress dialog opened at submit spans both
 * requests; it is dismissed on completion, on error and failure branches, or in onDestroy.
 */
package com.lorrelix.kriyo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so that VolleyService reports back through notifySuccess and notifyError,
 * passing the request-type string given to Login so each response can be routed to its step.
 */
public class SetPasswordActivity extends AppCompatActivity implements IResult {

    private static final String TAG = "SetPasswordActivity";
    Toolbar toolbar;
    String mobile;
    String passWord;
    EditText mPassword;
    TextView showtext;
    TextView hidetext;
    Button submit;
    private CoordinatorLayout coordinatorLayout;
    TextView title;
    /**
     * Both are loaded from Shared in onCreate; ccp is sent as countryCode in both requests, and
     * DeviceId is appended to a fixed prefix to form the login deviceid.
     */
    String ccp, DeviceId;
    HashMap<String, List<Details>> schoolList = new HashMap<>();
    private Shared sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_set);

        // Must run before the title lookup below, because it assigns the toolbar field that the
        // lookup searches.
        setupToolbar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // mobile, ccp and DeviceId are read once here, so both chained requests use the values
        // stored when the screen opened.
        sp = new Shared();
        mobile = sp.getUserMobile(SetPasswordActivity.this);
        ccp = sp.getCcp(SetPasswordActivity.this);
        DeviceId = sp.getDeviceId(SetPasswordActivity.this);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        mPassword = findViewById(R.id.phoneedit);
        mPassword.getBackground().setColorFilter(getResources().getColor(R.color.ash), PorterDuff.Mode.SRC_IN);
        showtext = findViewById(R.id.show);
        hidetext = findViewById(R.id.hide);
        submit = findViewById(R.id.subbtn);
        title = toolbar.findViewById(R.id.center_title);
        title.setText("Set New Password");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            submit.setStateListAnimator(null);
        }
        // Show starts disabled and the watcher enables it only when the trimmed text is non-empty,
        // so a field holding "   " keeps it disabled.
        showtext.setEnabled(false);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() == 0)
                    showtext.setEnabled(false);
                else {
                    showtext.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation method displays the characters as typed; hide restores
                // PasswordTransformationMethod to mask them again.
                mPassword.setTransformationMethod(null);
                showtext.setVisibility(View.GONE);
                hidetext.setVisibility(View.VISIBLE);
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                mPassword.setSelection(mPassword.getText().length());
                hideKeyboard(SetPasswordActivity.this);
            }
        });
        hidetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword.setTransformationMethod(new PasswordTransformationMethod());
                hidetext.setVisibility(View.GONE);
                showtext.setVisibility(View.VISIBLE);
                mPassword.setSelection(mPassword.getText().length());
                hideKeyboard(SetPasswordActivity.this);
            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION strips option flags so only the action id is
                // compared; returning false leaves the editor's default handling in place.
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Hide keyboard
                        hideKeyboard(SetPasswordActivity.this);

                }
                return false;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is checked after trimming: "  abc12  " becomes "abc12", 5 characters, and
                // gets the toast, while "abc123" passes.
                passWord = mPassword.getText().toString().trim();


                if (haveNetworkConnection()) {
                    if (passWord.length() >= 6) {
                        hideKeyboard(SetPasswordActivity.this);
                        // Stays visible across both requests until a notify callback or onDestroy
                        // dismisses it.
                        MyProgressDialog.show(SetPasswordActivity.this, R.string.wait_message);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("mobile", mobile);
                            json.put("newpassword", mPassword.getText().toString().trim());
                            json.put("countryCode", ccp);

                            VolleyService volleyService = new VolleyService(SetPasswordActivity.this);
                            String url = "https://api.school-app.example/Prod/api/parent_set_Pwd";
                            // The "123" tag comes back as requestType so notifySuccess handles
                            // this response as the set-password step.
                            volleyService.Login(Request.Method.POST, url, json, "123");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        AppController.getInstance().setToast("Password should contain atleast 6 characters ");
                    }
                } else {
                    showSnack();
                }

            }
        });
    }

    /**
     * Each reference is null-checked before use, and the keyboard is hidden using the decor view's
     * window token with no flags.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The up arrow returns to CheckPinActivity, carrying over the "email" extra when one was
     * passed in, and finishes this screen so it is not left on the back stack.
     */
    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SetPasswordActivity.this, CheckPinActivity.class);
                        if (getIntent().hasExtra("email")) {
                            intent.putExtra("email", getIntent().getStringExtra("email"));
                        }
                        startActivity(intent);
                        finish();
                    }
                });
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        // Set-password step: a true status starts the login request at once and keeps the dialog
        // open; otherwise the dialog is dismissed and the server message shown.
        if (requestType.equals("123")) {
            JSONObject json = (JSONObject) response;
            try {
                if (json.getBoolean("status")) {
                    String deviceModel = Build.BRAND + " " + Build.MODEL;
                    String osVersion = Build.VERSION.RELEASE;
                    // Stays null if the package lookup fails, and org.json's put with a null value
                    // then leaves Androidappversion out of the payload.
                    String appVersion = null;
                    JSONObject login = new JSONObject();
                    try {
                        appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        login.put("mobile", mobile);
                        login.put("countryCode", ccp);
                        // Reads the field again rather than passWord; both are the same trimmed
                        // text unless the field was edited while the first request ran.
                        login.put("password", mPassword.getText().toString().trim());
                        login.put("deviceid", "BrightKidscrede/" + DeviceId);
                        login.put("platform", "android");
                        login.put("AndroidmodelName", deviceModel);
                        login.put("Androidappversion", appVersion);
                        login.put("AndroidOS", osVersion);

                        login.put("FranchiseId", "f_5d68e156268bf50001751a70");

                        // Connectivity is checked again because time has passed since submit; when
                        // offline the dialog is dismissed here, since no callback will arrive to
                        // do it.
                        if (haveNetworkConnection()) {
                            VolleyService volleyService = new VolleyService(SetPasswordActivity.this);
                            String url = "https://api.school-app.example/Prod/api/parent_Login";
                            volleyService.Login(Request.Method.POST, url, login, "128");
                        } else {
                            MyProgressDialog.dismiss();
                            showSnack();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MyProgressDialog.dismiss();
                    // A missing message key throws JSONException and goes to the outer catch,
                    // which also dismisses the dialog.
                    String message = json.getString("message");
                    if (message != null) {
                        AppController.getInstance().setToast(message);
                    }
                }
            } catch (JSONException e) {
                MyProgressDialog.dismiss();
                e.printStackTrace();
            }

        }
        // Login step tagged "128": the token is saved before status is read, so a response without
        // a token key throws straight into the catch below and nothing else is stored.
        if (requestType.equals("128")) {
            JSONObject json = (JSONObject) response;
            String token = "";
            try {
                token = json.getString("token");
                sp.saveUsertoken(SetPasswordActivity.this, token);
                if (json.getBoolean("status")) {

                    sp.saveUserMobile(SetPasswordActivity.this, mobile);
                    sp.savepassword(SetPasswordActivity.this, mPassword.getText().toString().trim());
                    sp.saveCcp(SetPasswordActivity.this, ccp);
                    // The raw array is stored as a string, then parsed with a TypeToken because
                    // Gson needs the full List<Details> type, which erasure hides from a plain
                    // class literal.
                    JSONArray detailsArray = json.getJSONArray("details");
                    sp.saveDetails(this, detailsArray.toString());
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Details>>() {
                    }.getType();
                    List<Details> arry = gson.fromJson(detailsArray.toString(), listType);
                    // Has to run before SplashActivity starts so the current child and user
                    // profile are already in Shared when it reads them.
                    reArrangeData(arry);
                    MyProgressDialog.dismiss();
                    Intent intent = new Intent(SetPasswordActivity.this, SplashActivity.class);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // CLEAR_TOP together with finish removes this screen, so back does not return
                    // to the password form after login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    MyProgressDialog.dismiss();
                    String message = json.getString("message");
                    if (message != null) {
                        AppController.getInstance().setToast(message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Picks the current child from the details: with a saved favourite id, the first entry whose
     * _id matches, e.g. fid "b" over ids ["a","b"] selects the second; with no favourite id, the
     * first entry. Then saves the matching parent as the user profile.
     */
    private void reArrangeData(List<Details> arry) {
        String fid = sp.getUserFavID(SetPasswordActivity.this);
        if (fid != null) {
            for (int i = 0; i < arry.size(); i++) {
                if (fid.equals(arry.get(i).get_id())) {
                    sp.saveCurentChiled(SetPasswordActivity.this, arry.get(i));
                    break;
                }
            }
        } else
            sp.saveCurentChiled(SetPasswordActivity.this, arry.get(0));
        // Covers a favourite id that matches no entry; if a current child from an earlier session
        // is still stored, that one is kept instead of the first entry.
        if (sp.getCurrentChiled(SetPasswordActivity.this) == null)
            sp.saveCurentChiled(SetPasswordActivity.this, arry.get(0));

        // Only the first parent whose mobile equals the trimmed login mobile is copied into a
        // UserProfile and saved as JSON; if none match, no profile is written.
        List<Details.Parents> parents = sp.getCurrentChiled(SetPasswordActivity.this).getParents();
        for (Details.Parents parent : parents) {
            if (parent.getMobile().equals(mobile.trim())) {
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
                sp.saveUserProfle(SetPasswordActivity.this, json);
                break;
            }
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        // Dismissed first so every kind of error ends the wait, whether or not a message follows.
        MyProgressDialog.dismiss();
        if (error instanceof NetworkError) {
            showSnack();
        } else if (error instanceof NoConnectionError) {
            showSnack();
        }
        // A server error body is decoded as UTF-8 JSON and its message shown; a body that is not
        // JSON, or lacks status or message, is ignored without any toast.
        if (error instanceof ServerError) {
            String responseBody = null;
            try {
                responseBody = new String(error.networkResponse.data, "utf-8");
                JSONObject data = new JSONObject(responseBody);
                String status = data.getString("status");
                String message = data.getString("message");
                if (message != null) {
                    AppController.getInstance().setToast(message);
                }

            } catch (JSONException e) {
            } catch (UnsupportedEncodingException errorr) {
            }
        }
    }



    /**
     * Scans every network the ConnectivityManager reports and returns true if any WIFI or MOBILE
     * type is connected; connected networks of other type names do not count.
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
        // Shown only while the layout is attached to a parent; the text is centred by text
        // alignment on API 23 and up and by gravity on older versions.
        if (coordinatorLayout != null && coordinatorLayout.getParent() != null) {
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.not_in));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            snackbar.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still open when the activity is destroyed mid-request, so it does not
        // outlive the screen that opened it.
        MyProgressDialog.dismiss();
    }
}
