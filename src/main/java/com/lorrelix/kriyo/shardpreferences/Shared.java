/*
 * Keeps the login session and user choices in one private SharedPreferences file, one string key
 * per value except a boolean for SMS access. String setters and getters go through put and get, so
 * a key never written reads back as null. The children list, the current child and the profile are
 * stored as JSON text and turned into model objects with Gson on each read. Writes use apply,
 * which returns before the change reaches disk, while reads in the same process see the new value
 * at once. clearSession drops the session keys but keeps mobile, country code, device ID,
 * favourite child, SMS access and Play Store version.
 */
package com.lorrelix.kriyo.shardpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.models.UserProfile;

import java.util.List;

/** The stored session and choices. Getters give null when nothing is stored. */
public class Shared {

    /**
     * The file name under which every value lives; changing it would make all earlier values
     * unreadable.
     */
    private static final String PREFS = "kriyo_prefs";
    private static final String TOKEN = "token";
    private static final String MOBILE = "mobile";
    private static final String CCP = "ccp";
    private static final String PASSWORD = "password";
    private static final String DEVICE_ID = "deviceId";
    private static final String DETAILS = "details";
    private static final String CURRENT_CHILD = "currentChild";
    private static final String PROFILE = "userProfile";
    private static final String FAV_ID = "favChildId";
    private static final String SMS_ACCESS = "smsAccess";
    private static final String PLAY_STORE_VER = "playStoreVersion";

    /**
     * Public so callers can read or watch the same file directly.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static String get(Context context, String key) {
        // The null default is what every getter's null check relies on.
        return prefs(context).getString(key, null);
    }

    public void saveUsertoken(Context context, String token) { put(context, TOKEN, token); }
    public String getUserToken(Context context) { return get(context, TOKEN); }

    public void saveUserMobile(Context context, String mobile) { put(context, MOBILE, mobile); }
    public String getUserMobile(Context context) { return get(context, MOBILE); }

    public void saveCcp(Context context, String ccp) { put(context, CCP, ccp); }
    public String getCcp(Context context) { return get(context, CCP); }

    public void savepassword(Context context, String password) { put(context, PASSWORD, password); }
    public String getpassword(Context context) { return get(context, PASSWORD); }

    public void saveDeviceId(Context context, String deviceId) { put(context, DEVICE_ID, deviceId); }
    public String getDeviceId(Context context) { return get(context, DEVICE_ID); }

    /**
     * Stored as given; getDetails expects a JSON array of Details, and Gson throws on malformed
     * text when it is read back.
     */
    public void saveDetails(Context context, String detailsJsonArray) { put(context, DETAILS, detailsJsonArray); }

    public List<Details> getDetails(Context context) {
        String json = get(context, DETAILS);
        // The TypeToken keeps the element type, so Gson builds Details objects rather than generic
        // maps.
        return json == null ? null : new Gson().fromJson(json, new TypeToken<List<Details>>() {}.getType());
    }

    public void saveCurentChiled(Context context, Details details) { put(context, CURRENT_CHILD, new Gson().toJson(details)); }

    public Details getCurrentChiled(Context context) {
        String json = get(context, CURRENT_CHILD);
        // A new Details object is parsed on every call, so changing it does not change what is
        // stored until saveCurentChiled runs again.
        return json == null ? null : new Gson().fromJson(json, Details.class);
    }

    /**
     * Stored unchecked; getuserProfile parses it as a single UserProfile object.
     */
    public void saveUserProfle(Context context, String profileJson) { put(context, PROFILE, profileJson); }

    public UserProfile getuserProfile(Context context) {
        String json = get(context, PROFILE);
        return json == null ? null : new Gson().fromJson(json, UserProfile.class);
    }

    public void saveUserFavID(Context context, String childId) { put(context, FAV_ID, childId); }
    public String getUserFavID(Context context) { return get(context, FAV_ID); }

    public void saveSMSAccess(boolean access, Context context) { prefs(context).edit().putBoolean(SMS_ACCESS, access).apply(); }
    /**
     * Reads false when nothing has been saved.
     */
    public boolean getSMSAccess(Context context) { return prefs(context).getBoolean(SMS_ACCESS, false); }

    /**
     * Write-only here: this class has no getter for it.
     */
    public void savePlayStoreVer(Context context, String version) { put(context, PLAY_STORE_VER, version); }

    /** Forgets the session: token, password, children, current child and profile. */
    public void clearSession(Context context) {
        prefs(context).edit().remove(TOKEN).remove(PASSWORD).remove(DETAILS).remove(CURRENT_CHILD).remove(PROFILE).apply();
    }
}
