/*
 * Checks the PIN the parent typed against the server, then moves on to setting a new password. The
 * PIN is posted with the stored mobile number and country code, and this activity receives the
 * result through its IResult callbacks. A true "status" opens SetPasswordActivity, passing on this
 * screen's extras. A refusal, or a failed request, shows a toast. The progress dialog shown before
 * the request is dismissed in both callbacks.
 */
package com.lorrelix.kriyo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Forgot password, second step: the PIN the server sent by SMS or e-mail; once checked, a new password is set. */
public class CheckPinActivity extends AppCompatActivity implements IResult {

    private EditText pinEdit;
    private Shared sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_pin);
        sp = new Shared();
        String email = getIntent().getStringExtra("email");
        // With "isShowNo" true the text names the stored number and adds the e-mail when one was
        // passed, e.g. "C M and E"; otherwise it names the e-mail if present, else only the number
        // "C M".
        String sentTo = getIntent().getBooleanExtra("isShowNo", false)
                ? sp.getCcp(this) + " " + sp.getUserMobile(this) + (email != null ? " and " + email : "")
                : email != null ? email : sp.getCcp(this) + " " + sp.getUserMobile(this);
        ((TextView) findViewById(R.id.pin_info)).setText(getString(R.string.pin_sent_to, sentTo));
        pinEdit = findViewById(R.id.pin_edit);
        Button verify = findViewById(R.id.verify_btn);
        verify.setOnClickListener(v -> {
            String pin = pinEdit.getText().toString().trim();
            // A blank or all-space entry becomes empty after trim, so no request is sent.
            if (pin.isEmpty()) {
                AppController.getInstance().setToast("Enter the PIN");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("mobile", sp.getUserMobile(this));
                body.put("countryCode", sp.getCcp(this));
                body.put("pin", pin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyProgressDialog.show(this, R.string.wait_message);
            // The request is tagged "pin", and this activity is handed over as the receiver of the
            // result.
            new VolleyService(this).Login(Request.Method.POST, "https://api.parentapp.example/Prod/api/Verify_Parent_Pin", body, "pin");
        });
    }

    @Override
    public void notifySuccess(String requestType, Object response) {
        MyProgressDialog.dismiss();
        JSONObject obj = (JSONObject) response;
        // optBoolean gives false when "status" is missing, so such a reply shows the "message"
        // value, or an empty toast when that is missing too.
        if (obj.optBoolean("status")) {
            Intent intent = new Intent(this, SetPasswordActivity.class);
            // Copies the incoming extras (e-mail, isShowNo and any others) to the next screen.
            intent.putExtras(getIntent());
            startActivity(intent);
            // Finishing removes this screen, so Back from the password screen does not return to
            // the PIN entry.
            finish();
        } else {
            AppController.getInstance().setToast(obj.optString("message"));
        }
    }

    @Override
    public void notifyError(String requestType, VolleyError error) {
        MyProgressDialog.dismiss();
        String message = "Something went wrong, please try again";
        // networkResponse is null when no HTTP reply arrived (no connection, timeout), so the
        // default text is kept.
        if (error.networkResponse != null) {
            try {
                // If the body is not JSON or has no "message", getString throws, the exception is
                // ignored and the default text stays.
                message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getString("message");
            } catch (JSONException ignored) {
            }
        }
        AppController.getInstance().setToast(message);
    }
}
