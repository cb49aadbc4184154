/*
 * Changes the parent's password. The form is checked in order, including comparing the old
 * password with the stored value from getpassword, and then a PUT tagged "125" is sent with the
 * country code, mobile number, old password and new password. On success the new password is saved
 * through savepassword, the screen is popped and a toast confirms the change. Failures show the
 * network snackbar, call calAPILogout on status 498, or show the server's message. On view
 * creation the host activity is also locked to portrait, its drawer is locked and its bottom bar
 * and child selector are hidden; nothing here restores them.
 */
package com.lorrelix.kriyo.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResult so VolleyService delivers the PUT outcome to notifySuccess or notifyError.
 */
public class ChangePasswordFragment extends Fragment implements IResult {

    TextInputEditText oldpassword, newpassword, confirmpaswword;
    Button change;
    Shared sp;
    /**
     * Set from the network response before the body is parsed, so the status code is recorded even
     * when the body is not valid JSON.
     */
    int statuscode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).showkeyboard();

            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);

            Toolbar toolbar = ((MainActivity) getActivity()).toolbar;
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            TextView title = toolbar.findViewById(R.id.center_title);
            title.setText("Change Password");
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);

        }

        oldpassword = view.findViewById(R.id.et_old_password);
        newpassword = view.findViewById(R.id.et_new_password);
        confirmpaswword = view.findViewById(R.id.et_retype_new_password);

        change = view.findViewById(R.id.reset_btn);
        sp = new Shared();


        // The checks run in a fixed order: network, old password non-empty, old password matches
        // the stored value, new password non-empty, confirmation non-empty, new and confirmation
        // equal, new length at least 6. The first failing check shows its own toast and nothing is
        // sent. For example, a correct old password with "abc12" typed twice fails only the length
        // check.
        change.setOnClickListener(v -> {
            String Oldpass = oldpassword.getText().toString().trim();
            String Newpass = newpassword.getText().toString().trim();
            String Confirmnpass = confirmpaswword.getText().toString().trim();

            if (((MainActivity) getActivity()).haveNetworkConnection()) {
                if (Oldpass.length() != 0) {
                    if (sp.getpassword(getActivity()).equals(Oldpass)) {
                        if (Newpass.length() != 0) {
                            if (Confirmnpass.length() != 0) {
                                if (Newpass.equals(Confirmnpass)) {
                                    if (Newpass.length() >= 6) {
                                        //dim the button text while the request runs
                                        change.setTextColor(getResources().getColor(R.color.white_54));

                                        // If a JSON put fails, neither the progress dialog nor the
                                        // request is started.
                                        JSONObject bodyParams = new JSONObject();
                                        try {
                                            bodyParams.put("countryCode", sp.getCcp(getActivity()));
                                            bodyParams.put("mobile", sp.getUserMobile(getActivity()));
                                            bodyParams.put("oldpassword", Oldpass);
                                            bodyParams.put("newpassword", Newpass);

                                            MyProgressDialog.show(getActivity(), R.string.wait_message);
                                            String token = sp.getUserToken(getContext());

                                            new VolleyService(this).tokenBase(Request.Method.PUT, "https://api.school-app.example/Prod/api/parent_Change_pwd", bodyParams, "125", token);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else
                                        AppController.getInstance().setToast("New password should be of 6 characters or more");
                                } else
                                    AppController.getInstance().setToast("New password and Confirm New password are not matching");
                            } else
                                AppController.getInstance().setToast("Enter Confirm New Password");
                        } else
                            AppController.getInstance().setToast("Enter New Password");
                    } else
                        AppController.getInstance().setToast("Incorrect Old Password");
                } else
                    AppController.getInstance().setToast("Enter Old Password");
            } else
                ((MainActivity) getActivity()).showSnack();

        });
    }


    @Override
    public void notifySuccess(String requestType, Object response) {

        MyProgressDialog.dismiss();
        // The value saved is whatever the confirm field holds when the response arrives, which is
        // the validated new password.
        String Confirmpass = confirmpaswword.getText().toString().trim();
        //restore the button text color; the button's own context stays usable after the screen is left
        change.setTextColor(change.getResources().getColor(R.color.white));

        // The button's context is used because the fragment may already be detached when the
        // response arrives.
        sp.savepassword(change.getContext(), Confirmpass);

        // Pops the screen by the "Change Password" name only while an activity is attached; the
        // toast shows in either case.
        if (getActivity() != null)
            ((MainActivity) getActivity()).safelyPopUpTransact("Change Password");

        AppController.getInstance().setToast("Password Changed Successfully");
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        //restore the button text color
        change.setTextColor(change.getResources().getColor(R.color.white));

        if (error instanceof NetworkError) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showSnack();
        } else if (error instanceof ServerError) {
            // The server message comes from the "message" field of the UTF-8 body. Decoding or
            // JSON failures are swallowed, leaving msg null so that the generic toast is shown
            // instead.
            String msg = null;
            try {
                String responseBody = new String(error.networkResponse.data, "utf-8");
                statuscode = error.networkResponse.statusCode;
                JSONObject jsonObject = new JSONObject(responseBody);
                msg = jsonObject.getString("message");
            } catch (JSONException | UnsupportedEncodingException e) {
            }
            if (getActivity() != null) {
                // Status 498 calls calAPILogout on the activity instead of showing any toast.
                if (statuscode == 498) {
                    ((MainActivity) getActivity()).calAPILogout(this);
                } else {
                    if (msg != null) {
                        AppController.getInstance().setToast(msg);
                    } else AppController.getInstance().setToast("Some error occurred!Try again");
                }
            }
        } else AppController.getInstance().setToast("Some error occurred!Try again");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), "Change Password", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a progress dialog that is still open when the view is torn down while a request
        // is pending.
        MyProgressDialog.dismiss();
    }
}
