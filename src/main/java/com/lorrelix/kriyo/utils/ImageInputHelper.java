/*
 * Ties one fragment to a listener with three callbacks, one each for a photo chosen from the
 * gallery, taken with the camera or cropped, each given the image's Uri and file.
 */
package com.lorrelix.kriyo.utils;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;

/** Reports photos picked, taken or cropped for a fragment to its listener. */
public class ImageInputHelper {

    public interface ImageActionListener {
        void onImageSelectedFromGallery(Uri uri, File imageFile);

        void onImageTakenFromCamera(Uri uri, File imageFile);

        void onImageCropped(Uri uri, File imageFile);
    }

    private final Fragment fragment;
    private ImageActionListener imageActionListener;

    public ImageInputHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only the latest listener set is kept; setting another replaces it.
     */
    public void setImageActionListener(ImageActionListener imageActionListener) {
        this.imageActionListener = imageActionListener;
    }
}
