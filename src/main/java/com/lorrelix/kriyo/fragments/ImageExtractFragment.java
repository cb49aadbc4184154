/*
 * Shows the image URLs passed in the fragment arguments in a swipeable pager. When there are
 * several, a horizontal thumbnail strip is kept in step with the pager. A toolbar action (after a
 * storage permission request on Android M to P) opens a FeeTagSelectDialog of share and download
 * choices. goToDownload and goToShare then open one output file per image and start an
 * ImageDownloader task for each. The tasks share static fields with the fragment, a counter and a
 * list of finished file URIs reset at the start of each batch, and whichever task brings the
 * counter to the batch size posts the notification and toast or opens the share chooser.
 */
package com.lorrelix.kriyo.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.adapters.ImageShowAdapter;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.FeeTagSelectDialog;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.views.ImagesViewPager;
import com.lorrelix.kriyo.views.TouchImageAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Arguments are read in onCreate before onViewCreated builds the pager from them, and the download
 * action is wired in onPrepareOptionsMenu; the host activity is cast to MainActivity throughout.
 */
public class ImageExtractFragment extends Fragment {
    /**
     * Single image URL from the "image" argument. In onViewCreated it takes precedence over
     * images, but the Share and Download choices fall back to it only when images is null.
     */
    String Url;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    ImageShowAdapter imageShowAdapter;
    /**
     * From the "images" argument and may be null; its size decides between the single-image and
     * the pager-plus-strip layout, and whether the "All" options appear.
     */
    List<String> images;
    private ImagesViewPager extendedViewPager;
    /**
     * Kept as a field so onDestroyView can dismiss it if still showing.
     */
    private FeeTagSelectDialog dialog;
    /**
     * Static so every ImageDownloader of a batch increments the same counter; goToDownload and
     * goToShare set it to 0 before starting their tasks.
     */
    private static int downloadedCount;
    /**
     * Finished files as URIs that other apps can read, filled by the tasks and read by the task
     * that completes the batch.
     */
    private static ArrayList<Uri> downloadedList;
    /**
     * Cached statically so the notification channel is created at most once per process rather
     * than once per download.
     */
    private static NotificationChannel mChannel;
    private static NotificationManager notifManager;
    int status;
    String chiledname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called
        // and the download action never appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            Url = getArguments().getString("image");
            images = getArguments().getStringArrayList("images");
            chiledname = getArguments().getString("chiledName");
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Locks the screen to portrait and reconfigures the MainActivity chrome for this
            // attachments view; the casts assume that activity hosts the fragment.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) getActivity()).appBarLayout.setExpanded(true);
            ((MainActivity) getActivity()).centerTitle.setText("Attachments");
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        }
        recyclerView = view.findViewById(R.id.date_list);
        extendedViewPager = view.findViewById(R.id.pager);
        // Three cases: a Url or a one-item list falls through to the single-image setup below; two
        // or more images get the pager and thumbnail strip; if both are null the else branch only
        // selects page 0 and returns, leaving the pager without an adapter.
        if (Url != null) {
        } else if (images != null && images.size() == 1) {
        } else {
            if (images != null) {
                TouchImageAdapter pagerAdapter = new TouchImageAdapter((ArrayList) images, getActivity());
                extendedViewPager.setAdapter(pagerAdapter);
                // Swiping the pager highlights the matching thumbnail, redraws the strip and
                // scrolls it so the highlighted item is visible.
                extendedViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        imageShowAdapter.itemSelected(position);
                        imageShowAdapter.notifyDataSetChanged();
                        recyclerView.getLayoutManager().scrollToPosition(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);
                // Tapping a thumbnail moves the pager, so the strip and pager drive each other in
                // both directions.
                imageShowAdapter = new ImageShowAdapter(getActivity(), images, new ImageShowAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        extendedViewPager.setCurrentItem(index, true);
                    }
                });
                recyclerView.setAdapter(imageShowAdapter);
            }
            // Page 0 is selected explicitly once the adapter is set, and the return keeps the
            // single-image code below from running.
            extendedViewPager.setCurrentItem(0, true);
            return;
        }
        // A single image needs no thumbnail strip.
        recyclerView.setVisibility(View.GONE);
        if (Url != null) {
            TouchImageAdapter pagerAdapter = new TouchImageAdapter(Url, getActivity());
            extendedViewPager.setAdapter(pagerAdapter);
        } else {
            // Reached only with exactly one image and no Url, so index 0 is the only entry.
            TouchImageAdapter pagerAdapter = new TouchImageAdapter(images.get(0), getActivity());
            extendedViewPager.setAdapter(pagerAdapter);
        }
        extendedViewPager.setCurrentItem(0, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_extract_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.download, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item uses an action view, so clicks are caught by a listener on that view instead of
        // onOptionsItemSelected; it is set again each time the menu is prepared.
        menu.findItem(R.id.menu_download).setVisible(true);
        menu.findItem(R.id.menu_download).getActionView().setOnClickListener(new  View.OnClickListener() {
            public void onClick(View v) {
                // From Q on, files go through MediaStore and no storage permission is asked; from
                // M to P the runtime permissions are requested first; below M they are granted at
                // install.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 106,
                                    new PermissionListener() {
                                        @Override
                                        public void onGranted(int requestCode) {
                                            // Checks the same request code passed above; a denial
                                            // does nothing, so the choices never open.
                                            if (requestCode == 106) {
                                                setOptionsPopup();
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }
                                    });
                        }
                    } else {
                        setOptionsPopup();
                    }
                } else {
                    setOptionsPopup();
                }
            }
        });
    }

    private void setOptionsPopup() {
        if (getActivity() != null) {
            // Options are added in display order; the "All" entries appear only with two or more
            // images.
            ArrayList<String> optionsList = new ArrayList<>();
            optionsList.add("Share");
            if (images != null && images.size() > 1) {
                optionsList.add("Share All");
            }
            optionsList.add("Download");
            if (images != null && images.size() > 1) {
                optionsList.add("Download All");
            }
            dialog = new FeeTagSelectDialog(getActivity(), new FeeTagSelectDialog.SelectTag() {
                @Override
                public void setTag(String tag) {
                    // Cases match the label strings added above, so a renamed label must change in
                    // both places or its choice silently does nothing.
                    switch (tag) {
                        case "Share All":
                            goToShare(images);
                            break;
                        case "Download All":
                            goToDownload(images);
                            break;
                        case "Share":
                            // With several images the page showing in the pager is shared, with
                            // one image its only entry; Url is used only when images is null, and
                            // with both null the list is empty and goToShare starts no task.
                            List<String> imagesToShare = new ArrayList<>();
                            if (images != null) {
                                if (images.size() > 1) {
                                    // The pager index matches the images index because the pager
                                    // adapter was built from the same list.
                                    imagesToShare.add(images.get(extendedViewPager.getCurrentItem()));
                                } else {
                                    imagesToShare.add(images.get(0));
                                }
                            } else if (Url != null) {
                                imagesToShare.add(Url);
                            }
                            goToShare(imagesToShare);
                            break;
                        case "Download":
                            List<String> imagesToDownload = new ArrayList<>();
                            if (images != null) {
                                if (images.size() > 1) {
                                    imagesToDownload.add(images.get(extendedViewPager.getCurrentItem()));
                                } else {
                                    imagesToDownload.add(images.get(0));
                                }
                            } else if (Url != null) {
                                imagesToDownload.add(Url);
                            }
                            goToDownload(imagesToDownload);
                            break;
                    }
                }
            }, optionsList);
            // Showing a dialog on a finishing activity would fail, so it is skipped then; the
            // title is still set on the unshown dialog.
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            dialog.setTitle("Select");
        }
    }

    /**
     * Starts one ImageDownloader of type 1 per URL, each told the batch size so the last one to
     * finish reports. Each output stream is opened here on the main thread and handed to its task,
     * which writes and closes it.
     */
    private void goToDownload(List<String> listImageToDownload) {
        if (getActivity() != null) {
            // The shared counter and list are reset before any task of this batch starts, because
            // the tasks only add to them.
            downloadedCount = 0;
            downloadedList = new ArrayList<>();
            for (int i = 0; i < listImageToDownload.size(); i++) {
                String imageUrl = listImageToDownload.get(i);
                OutputStream os = null;
                String imageFileName;
                if (imageUrl.contains("image")) {
                    imageFileName = imageUrl.trim().replaceAll(".*image/", "");
                } else if (imageUrl.contains("Drivers")) {
                    imageFileName = imageUrl.trim().replaceAll(".*Drivers/", "");
                } else if (imageUrl.contains("driver")) {
                    imageFileName = imageUrl.trim().replaceAll(".*driver/", "");
                } else {
                    imageFileName = imageUrl.trim().replaceAll(".*Images/", "");
                }
                // Decoding and then keeping only the last path segment drops any folders the
                // patterns left. Example: "my%20pic.png" gives "my pic.png", and "a%2Fb.png"
                // decodes to "a/b.png" and gives "b.png".
                imageFileName = new File(URLDecoder.decode(imageFileName)).getName();
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String time = String.valueOf(new Date().getTime());
                    // The extension, if any, is dropped. With time 123, "photo one.png" (or
                    // "photo one") becomes "photo one_123" and is saved as "photo one_123.jpg", so
                    // repeated saves of one image do not collide.
                    imageFileName = imageFileName.replaceAll("\\.[^.]*$", "") + "_" + time;
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    // The stored display name always ends in ".jpg" with a JPEG MIME type, and the
                    // extension was stripped just above.
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // The relative path places the file in a fixed two-level subfolder of
                    // Downloads; MediaStore creates the folders, so no mkdirs is needed here.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesImages");
                    // The returned content URI identifies the new row; it is both opened for
                    // writing and passed to the task as the file's final URI.
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    try {
                        os = resolver.openOutputStream(uri);
                        new ImageDownloader(getActivity(), 1, listImageToDownload.size(), os, uri).execute(listImageToDownload.get(i));
                    } catch (FileNotFoundException e) {
                        // A stream that cannot be opened shows a toast and ends the loop; tasks
                        // started for earlier images still run.
                        e.printStackTrace();
                        AppController.getInstance().setToast("Failed to save image");
                        return;
                    }
                } else {
                    // Before Q the file is written directly under the public Downloads folder,
                    // which relies on the write permission requested in onPrepareOptionsMenu.
                    File directoryDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File fileDownload = new File(directoryDownload.getAbsolutePath(), "LittleBees");
                    // The first mkdirs creates the outer folder; the exists check then guards
                    // creation of the inner one.
                    fileDownload.mkdirs();
                    fileDownload = new File(fileDownload.getAbsolutePath() + "", "LittleBeesImages");
                    if (!fileDownload.exists())
                        fileDownload.mkdirs();
                    String time = String.valueOf(new Date().getTime());
                    imageFileName = imageFileName.replaceAll("\\.[^.]*$", "") + "_" + time;
                    fileDownload = new File(fileDownload.getAbsolutePath(), imageFileName + ".jpg");
                    // A file URI is kept here because onPostExecute needs its path both for the
                    // media scan and for the FileProvider conversion.
                    uri = Uri.fromFile(fileDownload);
                    try {
                        os = new FileOutputStream(fileDownload);
                        new ImageDownloader(getActivity(), 1, listImageToDownload.size(), os, uri).execute(listImageToDownload.get(i));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Failed to save image");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same file naming and file creation as goToDownload, but tasks are started with type 2, so
     * the images are still saved to the Downloads subfolder and the finished batch is shared
     * instead of reported.
     */
    private void goToShare(List<String> listImageToDownload) {
        if (getActivity() != null) {
            downloadedCount = 0;
            downloadedList = new ArrayList<>();
            for (int i = 0; i < listImageToDownload.size(); i++) {
                String imageUrl = listImageToDownload.get(i);
                OutputStream os = null;
                String imageFileName;
                if (imageUrl.contains("image")) {
                    imageFileName = imageUrl.trim().replaceAll(".*image/", "");
                } else if (imageUrl.contains("Drivers")) {
                    imageFileName = imageUrl.trim().replaceAll(".*Drivers/", "");
                } else if (imageUrl.contains("driver")) {
                    imageFileName = imageUrl.trim().replaceAll(".*driver/", "");
                } else {
                    imageFileName = imageUrl.trim().replaceAll(".*Images/", "");
                }
                imageFileName = new File(URLDecoder.decode(imageFileName)).getName();
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String time = String.valueOf(new Date().getTime());
                    imageFileName = imageFileName.replaceAll("\\.[^.]*$", "") + "_" + time;
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesImages");
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    try {
                        os = resolver.openOutputStream(uri);
                        // Type 2 tells the last finishing task to open the share chooser.
                        new ImageDownloader(getActivity(), 2, listImageToDownload.size(), os, uri).execute(listImageToDownload.get(i));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Failed to save image");
                        return;
                    }
                } else {
                    // Before Q the shared copies are public files, converted to FileProvider URIs
                    // when the batch is shared.
                    File directoryDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File fileDownload = new File(directoryDownload.getAbsolutePath(), "LittleBees");
                    fileDownload.mkdirs();
                    fileDownload = new File(fileDownload.getAbsolutePath() + "", "LittleBeesImages");
                    if (!fileDownload.exists())
                        fileDownload.mkdirs();
                    String time = String.valueOf(new Date().getTime());
                    imageFileName = imageFileName.replaceAll("\\.[^.]*$", "") + "_" + time;
                    fileDownload = new File(fileDownload.getAbsolutePath(), imageFileName + ".jpg");
                    uri = Uri.fromFile(fileDownload);
                    try {
                        os = new FileOutputStream(fileDownload);
                        new ImageDownloader(getActivity(), 2, listImageToDownload.size(), os, uri).execute(listImageToDownload.get(i));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        AppController.getInstance().setToast("Failed to save image");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Static with a weak activity reference, so a running task keeps no reference to the fragment
     * or its view and reaches batch state only through the static fields.
     */
    private static class ImageDownloader extends AsyncTask<String, String, String> {
        private WeakReference<Activity> context;
        /**
         * 1 reports the batch with a notification and toast; any other value shares it.
         */
        private int type;
        /**
         * Batch size, compared with the shared counter to find the last task to finish.
         */
        private int listCount;
        /**
         * Opened by the caller but owned by this task, which closes it after the copy.
         */
        private OutputStream os;
        private Uri imageUri;

        ImageDownloader(Activity context, int type, int listCount, OutputStream os, Uri imageUri) {
            this.context = new WeakReference<>(context);
            this.type = type;
            this.listCount = listCount;
            this.os = os;
            this.imageUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task shows the progress dialog; it is dismissed once the batch completes or
            // when the fragment's view is destroyed.
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The URL passes through VolleyService.resolve before it is opened.
                URL url = new URL(VolleyService.resolve(params[0]));
                // This connection is used only to read the content length; the bytes come from a
                // second stream opened by url.openStream.
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = os;
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of the reported length so far, e.g. 512 of 2048 bytes gives 25;
                    // onProgressUpdate ignores it.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                // Output is flushed and closed before returning, so the file is complete before it
                // is scanned, shared or opened from the notification.
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // A failed copy gives null, which onPostExecute counts but neither shares nor reports
                // as downloaded.
                return null;
            }
            // Success returns the URI given at construction, as a string, for onPostExecute.
            return imageUri + "";
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(final String imageUri) {
            // If the activity is gone, the whole completion step, including the count, is skipped.
            if (context.get() != null) {
                // Before Q the new file is not yet known to MediaStore, so it is scanned to make
                // it visible to gallery apps; from Q on the row was inserted at creation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && imageUri != null) {
                    String file = Uri.parse(imageUri).getPath();
                    MediaScannerConnection.scanFile(context.get(), new String[]{file}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                }
                // Every task whose activity is still alive counts here, failed or not; only good
                // files join downloadedList. A task whose activity is gone skips this, so its batch
                // never reaches listCount.
                downloadedCount++;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && imageUri != null) {
                    String file = Uri.parse(imageUri).getPath();
                    // Converts the file path into a FileProvider content URI, which other apps can
                    // be granted read access to, unlike a file URI on current platforms.
                    Uri finalFilePath = FileProvider.getUriForFile(context.get(), "com.lorrelix.littlebees.fileprovider", new File(file));
                    downloadedList.add(finalFilePath);
                } else if (imageUri != null) {
                    downloadedList.add(Uri.parse(imageUri));
                }
                // Only the task whose increment makes the count equal the batch size reports; with
                // three images, the third completion sees 3 == 3.
                if (listCount == downloadedCount) {
                    MyProgressDialog.dismiss();
                    if (type == 1) {
                        // The notification opens only the first good file of the batch, and only a
                        // batch whose every file arrived is reported as downloaded.
                        if (downloadedList.size() > 0) {
                            sendNotification(downloadedList.get(0));
                        }
                        if (listCount == downloadedList.size()) {
                            MyProgressDialog.dismiss();
                            AppController.getInstance().setToast("Image(s) downloaded to Download/LittleBees");
                        } else {
                            AppController.getInstance().setToast("Sorry, some problem was occurred while downloading these file(s)");
                        }
                    } else {
                        // Any type other than 1, in practice 2 from goToShare, hands the finished
                        // URIs to shareToOtherApps.
                        shareToOtherApps(downloadedList);
                    }
                }
            }
        }

        /**
         * Builds a notification that opens the given file in a viewer app, using a channel on O
         * and later and a plain builder below that.
         */
        private void sendNotification(Uri fileUri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read and write grant flags let the viewer app open the content URI.
            intent.setDataAndType(fileUri, "image");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PendingIntent pIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A request code taken from the current time in milliseconds, cast to int, gives
                // each notification its own PendingIntent. FLAG_IMMUTABLE is required from S; the
                // M branch sets the same flags since the flag exists from M.
                pIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Manager and channel are created lazily and kept in static fields, so later
                // downloads reuse them.
                if (notifManager == null) {
                    notifManager =
                            (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                }
                int importance = NotificationManager.IMPORTANCE_HIGH;
                if (mChannel == null) {
                    mChannel = new NotificationChannel
                            ("0", "Download Successful", importance);
                    mChannel.enableVibration(true);
                    notifManager.createNotificationChannel(mChannel);
                }

                // Channel id "0" must match the id used when the channel was created above, or the
                // notification is not shown on O and later.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(), "0");
                builder.setContentTitle("Download Successful")
                        .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp))
                        .setContentIntent(pIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                Notification notification = builder.build();
                // A time-based id makes each download add a new notification instead of replacing
                // the previous one.
                notifManager.notify((int) System.currentTimeMillis(), notification);
            } else {
                // Below O there are no channels, so the builder takes only a context.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance());
                builder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
                builder.setContentIntent(pIntent);
                builder.setAutoCancel(true);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp));
                builder.setContentTitle("Download Successful");
                NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify((int) System.currentTimeMillis(), builder.build());
            }
        }

        /**
         * One URI goes out as ACTION_SEND with a single stream extra; several go out as
         * ACTION_SEND_MULTIPLE with a list extra.
         */
        private void shareToOtherApps(ArrayList<Uri> uris) {
            // An empty list, as when neither "image" nor "images" was passed or no file arrived,
            // ends in this toast.
            if (uris.size() > 0) {
                Intent share = new Intent();
                if (uris.size() > 1) {
                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                }
                // A generic image type lets any app that accepts images appear in the chooser,
                // whatever the actual files are.
                share.setType("image/*");
                // Started from the task's activity, which onPostExecute has checked is still
                // alive.
                context.get().startActivity(Intent.createChooser(share, "Share Image(s)"));
            } else {
                AppController.getInstance().setToast("Sorry, some problem was occurred while sharing these file(s)");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reports this screen to Firebase Analytics under a fixed name and the host activity's
            // class name each time the fragment resumes.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),
                    "Images Display", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps dialogs from outliving the view; downloads already running
        // continue and can still report if the activity survives.
        MyProgressDialog.dismiss();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
