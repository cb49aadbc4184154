/*
 * Callbacks for a permission request: its request code when granted, or the permissions refused.
 */
package com.lorrelix.kriyo.utils;

import java.util.List;

public interface PermissionListener {
    void onGranted(int requestCode);

    void onDenied(List<String> deniedPermissions);
}
