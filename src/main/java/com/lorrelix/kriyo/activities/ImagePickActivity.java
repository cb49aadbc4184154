package com.lorrelix.kriyo.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrelix.kriyo.utils.FileUtils;

import java.io.File;

/**
 * The app's single-photo picker (action kriyo.ACTION_IMAGE_PICK): it opens the device's image
 * chooser, copies the chosen photo into the app's cache and returns that file's path as "selImage".
 */
public class ImagePickActivity extends AppCompatActivity {

    private static final int PICK_REQUEST = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = FileUtils.getTempFile(this, data.getData().toString());
            if (file != null) setResult(RESULT_OK, new Intent().putExtra("selImage", file.getAbsolutePath()));
        }
        finish();
    }
}
