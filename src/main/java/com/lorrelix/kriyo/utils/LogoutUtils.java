package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.content.Intent;

import com.lorrelix.kriyo.activities.LoginActivity;
import com.lorrelix.kriyo.shardpreferences.Shared;

/** Ends the session: forgets it and opens the login screen on a fresh task. */
public class LogoutUtils {

    public static void errorHandle(Activity activity) {
        new Shared().clearSession(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
