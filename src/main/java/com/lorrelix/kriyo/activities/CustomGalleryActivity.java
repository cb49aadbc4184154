/*
 * The selection lives in selMap, which holds copies of the incoming path lists, and each grid item
 * carries a flag that mirrors it. The flags are set from selMap when the MediaStore rows are
 * loaded, and pick() then changes the flag and the map together. The grid only renders galleryList
 * and is refreshed after every change. Images load only when storage read permission is granted,
 * either at once or from the permission result. If permission is refused, the grid stays empty,
 * and Done returns the selection unchanged.
 */
package com.lorrelix.kriyo.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.CustomGallery;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's photo picker. For the action kriyo.ACTION_IMAGE_MULTIPLE_PICK it lists the device's
 * images from MediaStore, newest first, with those already in "selMap" (folder name to file paths)
 * marked, lets the parent pick up to "maxLimit" in all, and on Done returns the whole selection in
 * "selMap". Paths of the incoming map that the device does not list stay selected. For the action
 * kriyo.ACTION_IMAGE_PICK it lists the same images and returns the one tapped as the path "selImage".
 */
public class CustomGalleryActivity extends AppCompatActivity {

    public static final String ACTION_MULTIPLE_PICK = "kriyo.ACTION_IMAGE_MULTIPLE_PICK";
    public static final String ACTION_PICK = "kriyo.ACTION_IMAGE_PICK";
    /**
     * Request code that lets onRequestPermissionsResult recognise this activity's own storage
     * request.
     */
    private static final int STORAGE_REQUEST = 41;

    private final ArrayList<CustomGallery> galleryList = new ArrayList<>();
    /**
     * Folder (bucket) name mapped to the selected file paths in it; pick() removes a folder once
     * its last path is unmarked.
     */
    private HashMap<String, ArrayList<String>> selMap = new HashMap<>();
    private int maxLimit;
    private GalleryAdapter adapter;
    private TextView title;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        HashMap<String, ArrayList<String>> given = (HashMap<String, ArrayList<String>>) getIntent().getSerializableExtra("selMap");
        if (given != null) {
            // Each path list is copied, so marking and unmarking never changes the lists of the
            // caller's map.
            for (String bucket : given.keySet()) selMap.put(bucket, new ArrayList<>(given.get(bucket)));
        }
        // With no "maxLimit" extra there is in effect no limit, and the title shows
        // Integer.MAX_VALUE as the maximum.
        maxLimit = getIntent().getIntExtra("maxLimit", Integer.MAX_VALUE);
        title = findViewById(R.id.gallery_title);
        GridView grid = findViewById(R.id.gallery_grid);
        adapter = new GalleryAdapter();
        grid.setAdapter(adapter);
        // Grid positions index galleryList directly, because the adapter serves that same list in
        // the same order.
        grid.setOnItemClickListener((parent, view, position, id) -> pick(galleryList.get(position)));
        findViewById(R.id.gallery_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("selMap", selMap));
            finish();
        });
        // Runs before the single-pick check, so that in single-pick mode the fixed title below
        // replaces the count.
        showCount();
        if (ACTION_PICK.equals(getIntent().getAction())) {
            title.setText("Select a photo");
            findViewById(R.id.gallery_done).setVisibility(View.GONE);
        }
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, STORAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted; then, as on a denial, nothing is
        // loaded.
        if (requestCode == STORAGE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void loadImages() {
        // Cleared first, so a second load does not add every image twice.
        galleryList.clear();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // try-with-resources closes the cursor; query() can return null, which is why the loop
        // tests for it.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is the file path and column 1 the folder name, in the order of the
                // projection above.
                CustomGallery item = new CustomGallery(cursor.getString(0), cursor.getString(1));
                ArrayList<String> picked = selMap.get(item.bucketName);
                // An image counts as selected only when its path is listed under its own folder
                // name.
                item.isSeleted = picked != null && picked.contains(item.sdcardPath);
                galleryList.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Marks or unmarks an image, within the limit; for a single pick, returns it. */
    private void pick(CustomGallery item) {
        if (ACTION_PICK.equals(getIntent().getAction())) {
            setResult(RESULT_OK, new Intent().putExtra("selImage", item.sdcardPath));
            finish();
            return;
        }
        ArrayList<String> picked = selMap.get(item.bucketName);
        // A flagged item always has its path in selMap, because the flag is set only from selMap
        // or together with adding to it, so picked is not null here.
        if (item.isSeleted) {
            item.isSeleted = false;
            picked.remove(item.sdcardPath);
            if (picked.isEmpty()) selMap.remove(item.bucketName);
        } else if (selectedCount() >= maxLimit) {
            AppController.getInstance().setToast("Maximum limit is " + maxLimit + " photos");
            return;
        } else {
            item.isSeleted = true;
            // The first path picked in a folder creates that folder's list.
            if (picked == null) selMap.put(item.bucketName, picked = new ArrayList<>());
            picked.add(item.sdcardPath);
        }
        adapter.notifyDataSetChanged();
        showCount();
    }

    private int selectedCount() {
        int count = 0;
        // Sums the paths of every folder, including incoming paths the device does not list.
        for (ArrayList<String> paths : selMap.values()) count += paths.size();
        return count;
    }

    private void showCount() {
        title.setText(selectedCount() + " of " + maxLimit + " photos selected");
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return galleryList.size();
        }

        @Override
        public Object getItem(int position) {
            return galleryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the grid offers one, and inflates a new one otherwise.
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            CustomGallery item = galleryList.get(position);
            AppController.getInstance().setImageThumNailSquare(item.sdcardPath, R.drawable.placeholder, row.findViewById(R.id.gallery_image), 150, 150);
            // The check mark is set both ways, because a recycled row may still show the previous
            // image's mark.
            row.findViewById(R.id.gallery_check).setVisibility(item.isSeleted ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
