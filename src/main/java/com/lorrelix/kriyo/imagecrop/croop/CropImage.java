/*
 * Puts the cropped photo's Uri into an Intent extra under CROP_IMAGE_EXTRA_RESULT and reads it
 * back as an ActivityResult holding that Uri.
 */
package com.lorrelix.kriyo.imagecrop.croop;

import android.content.Intent;
import android.net.Uri;

/** The crop screen's result: the cropped photo's Uri, carried in an Intent. */
public class CropImage {

    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityResult getActivityResult(Intent data) {
        // If the extra is missing, the result holds a null Uri.
        return new ActivityResult(data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
    }

    public static class ActivityResult {
        private final Uri uri;

        public ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
