/*
 * Reads the installed package's versionName from PackageManager, and gives an empty string if the
 * package cannot be found.
 */
package com.lorrelix.kriyo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** The installed app's version name. */
public class VersionCheck {

    private final Context context;

    public VersionCheck(Context context) {
        this.context = context;
    }

    public String getDeviceVersion() {
        try {
            // Flag 0 asks for the package info with no optional extras.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
