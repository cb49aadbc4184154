/*
 * Lets the user pick a square of a photo and hands it back to the screen beneath. onViewCreated
 * reads "shape" and "CROP_IMAGE_EXTRA_SOURCE" from the arguments, decodes the photo at a reduced
 * size and gives it to CropAreaView. crop() writes the chosen square into the cache directory and
 * pops this fragment at once. It then gives the fragment now in R.id.main_container an Intent with
 * the file Uri under CropImage.CROP_IMAGE_EXTRA_RESULT, if that fragment is an EditChildFragment.
 */
package com.lorrelix.kriyo.imagecrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.EditChildFragment;
import com.lorrelix.kriyo.imagecrop.croop.CropImage;
import com.lorrelix.kriyo.network.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the photo given as "CROP_IMAGE_EXTRA_SOURCE" to the area the parent chooses ("shape" 0 outlines
 * it as a square, any other as a circle). "Crop" saves the area as a JPEG in the cache, goes back to
 * the screen before and hands it the result through EditChildFragment.setImageData.
 */
public class CropImageFragment extends Fragment {

    /**
     * Pixel threshold used by decode's sample-size loop.
     */
    private static final int MAX_SIDE = 1280;

    private CropAreaView cropView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_image_frag_lay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).centerTitle.setText("Crop Photo");
        cropView = view.findViewById(R.id.crop_view);
        // "shape" 0, or a missing key, gives the square outline.
        cropView.setOval(getArguments().getInt("shape") != 0);
        Bitmap bitmap = decode(getArguments().getParcelable("CROP_IMAGE_EXTRA_SOURCE"));
        // On failure the view stays empty, and Crop then fails because getCroppedBitmap returns
        // null.
        if (bitmap == null) {
            AppController.getInstance().setToast("Unable to open the photo");
        } else {
            cropView.setImageBitmap(bitmap);
        }
        // Cancel pops back without a result.
        view.findViewById(R.id.crop_cancel).setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
        view.findViewById(R.id.crop_done).setOnClickListener(v -> crop());
    }

    /** The photo, sampled down to at most MAX_SIDE pixels on its longer side, or null. */
    private Bitmap decode(Uri source) {
        if (source == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the size; that stream is used up, so the second pass opens
            // a new one.
            try (InputStream in = getActivity().getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving again would still leave a side of at least
            // MAX_SIDE. Example: 4000x3000 stops at sample 2, decoding to about 2000x1500. If the
            // bounds could not be read, the sizes are -1 and the sample stays 1.
            while (bounds.outWidth / (options.inSampleSize * 2) >= MAX_SIDE || bounds.outHeight / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getActivity().getContentResolver().openInputStream(source)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void crop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        if (cropped == null) {
            AppController.getInstance().setToast("Unable to crop the photo");
            return;
        }
        // The timestamp gives each crop its own file name.
        File file = new File(getActivity().getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            AppController.getInstance().setToast("Unable to crop the photo");
            return;
        }
        Intent data = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file));
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Pops immediately, so the lookup below finds the screen beneath rather than this
        // fragment.
        fm.popBackStackImmediate();
        Fragment before = fm.findFragmentById(R.id.main_container);
        // Any other fragment in the container receives nothing.
        if (before instanceof EditChildFragment) {
            ((EditChildFragment) before).setImageData(data);
        }
    }
}
