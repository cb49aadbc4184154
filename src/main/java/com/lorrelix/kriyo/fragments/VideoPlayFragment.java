/*
 * Shows a video URL in a WebView and lets the user share it or save it to the device's Downloads
 * collection. onCreate reads the "video" argument; when no "ccLabel" argument is given, the stored
 * child details decide whether sharing and downloading are allowed. onViewCreated adjusts the host
 * MainActivity's widgets and loads the resolved URL. The download menu action requests storage
 * permission where needed, offers a Share/Download choice, and goToDownload opens an output target
 * that DownloadFileFromURL fills off the main thread before notifying the user or opening a share
 * chooser. One global progress dialog is shown while the page loads and again while a file
 * downloads.
 */
package com.lorrelix.kriyo.fragments;

import android.Manifest;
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
import android.graphics.Bitmap;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.FeeTagSelectDialog;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;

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
import java.util.Calendar;
import java.util.List;

public class VideoPlayFragment extends Fragment {

    /**
     * Assigned in onViewCreated; the page is loaded into it once, and the custom client keeps
     * later navigation inside it.
     */
    WebView mWebview;
    /**
     * Kept as a field so onDestroyView can dismiss the Share/Download chooser if it is still on
     * screen.
     */
    private FeeTagSelectDialog dialog;
    /**
     * Remote address from the "video" argument, passed through VolleyService.resolve before
     * loading or downloading; its last path segment becomes the saved file's base name.
     */
    String videoUri;
    private String ccLabel;
    /**
     * True only when no "ccLabel" argument was supplied; selects the fixed "Attachments" title
     * instead of ccLabel.
     */
    boolean isShow = true;
    /**
     * "0" permits share/download and any other value makes the menu action show a refusal toast;
     * it stays "0" when ccLabel is present, because child details are read only in the other
     * branch.
     */
    private String shareDownloadVideo = "0";

    /**
     * getArguments() must be non-null here; setHasOptionsMenu makes the download menu callbacks
     * below run for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        videoUri = getArguments().getString("video");
        if (getArguments().containsKey("ccLabel")) {
            isShow = false;
            ccLabel = getArguments().getString("ccLabel");
        } else {
            Shared shared = new Shared();
            Details details = shared.getCurrentChiled(getActivity());
            // A missing child record or a null flag both fall back to "0", so the equals call in
            // the menu listener never runs on null.
            if (details != null) {
                shareDownloadVideo = details.getShareDownloadVideo();
            }
            if (shareDownloadVideo == null) {
                shareDownloadVideo = "0";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_view_frag, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to MainActivity, so this fragment can only be attached to that
        // activity; it hides the bottom navigation, child selector, notification icon and child
        // image and shows the centred title.
        if (getActivity() != null) {
            // Unspecified orientation lets the device rotate, for example into landscape for
            // full-screen playback.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
            if (isShow) {
                ((MainActivity) getActivity()).centerTitle.setText("Attachments");
            } else {
                // The key can be present with a null value, in which case the title text is left
                // unchanged.
                if (ccLabel != null) {
                    ((MainActivity) getActivity()).centerTitle.setText(ccLabel);
                }
            }
            ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
        }
        mWebview = view.findViewById(R.id.webview);
        mWebview.setVisibility(View.VISIBLE);
        // Closes the progress dialog opened before loadUrl once the page reports 100 percent
        // loaded.
        WebChromeClient client = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    MyProgressDialog.dismiss();
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {

                // When the WebView has no poster of its own, a bundled drawable is shown; if the
                // fragment is detached at that moment, the null from super is returned.
                if (super.getDefaultVideoPoster() == null) {
                    if (getActivity() != null) {
                        return BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.videofile);
                    }
                }
                return super.getDefaultVideoPoster();

            }
        };
        mWebview.setWebChromeClient(client);
        mWebview.setWebViewClient(new CustomWebViewClient());

        WebSettings webSettings = mWebview.getSettings();
        // JavaScript and DOM storage are enabled because the loaded page may use script-based
        // players.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        // Dismissed either by onProgressChanged at 100 or by onDestroyView if the user leaves
        // first.
        MyProgressDialog.show(getActivity(), R.string.wait_message);
        mWebview.loadUrl(VolleyService.resolve(videoUri));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is visible in every branch; the click handler is attached to its action view,
        // so the menu item must declare one.
        menu.findItem(R.id.menu_download).setVisible(true);
        if (isShow) {
            menu.findItem(R.id.menu_download).setVisible(true);
        } else {
            menu.findItem(R.id.menu_download).setVisible(true);
        }
        menu.findItem(R.id.menu_download).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "0" opens the share/download flow.
                if (shareDownloadVideo.equals("0")) {
                    checkPermissions();
                } else {
                    AppController.getInstance().setToast("School has barred download/share option for this video");
                }
            }
        });
    }

    /**
     * Below Android 10 on Marshmallow and later, read/write storage permission is requested at
     * runtime under request code 106 and the chooser opens only for that code; denial does
     * nothing. Before Marshmallow permissions are granted at install, and from Android 10 the file
     * is written through MediaStore, so the chooser opens directly.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        106, new PermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                if (requestCode == 106) {
                                    setOptionsPopup();
                                }
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                            }
                        });
            } else {
                setOptionsPopup();
            }
        } else {
            setOptionsPopup();
        }
    }

    /**
     * Tags are matched by exact text: "Share" starts the copy with type 2, "Download" with type 1;
     * the chooser is shown only while the activity is alive.
     */
    private void setOptionsPopup() {
        ArrayList<String> list = new ArrayList<>();
        list.add("Share");
        list.add("Download");
        dialog = new FeeTagSelectDialog(getActivity(), new FeeTagSelectDialog.SelectTag() {
            @Override
            public void setTag(String tag) {
                switch (tag) {
                    case "Share":
                        goToDownload(videoUri, 2);
                        break;
                    case "Download":
                        goToDownload(videoUri, 1);
                        break;
                }
            }
        }, list);
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        dialog.setTitle("Select");
    }

    private void goToDownload(String url, int type) {
        // Example: ".../My%20Clip.mp4" decodes to "My Clip.mp4"; with timestamp 123456 it becomes
        // "My Clip_123456", saved as "My Clip_123456.mp4".
        String fileName = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1));

        // Single-element holders for the stream and URI that each branch creates and hands to the
        // task.
        final OutputStream[] fos = {null};
        Uri[] outputUris = {null};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A millisecond timestamp keeps repeated saves of the same URL from colliding; the
            // text after the last dot is dropped and ".mp4" is always appended.
            String timeStamp = String.valueOf(Calendar.getInstance().getTime().getTime());
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + '_' + timeStamp;
            } else {
                fileName = fileName + '_' + timeStamp;
            }
            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".mp4");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesVideos");
            }
            // insert returns a content URI for the new Downloads entry; on Android 10+ that URI is
            // the task's result and is used directly for the notification or share.
            Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            outputUris[0] = item;
            try {
                // The stream is opened on the main thread and handed to the task, which closes it
                // after a successful copy.
                fos[0] = resolver.openOutputStream(item);
                new DownloadFileFromURL(getActivity(), type, fos[0], outputUris[0]).execute(url);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save video");
            }
        } else {
            // Before Android 10 the file goes into nested folders under the public Downloads
            // directory, which needs the storage permission requested earlier.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appDir = new File(downloadsDir.getAbsolutePath(), "LittleBees");
            appDir.mkdirs();
            File videoDir = new File(appDir.getAbsolutePath(), "LittleBeesVideos");
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            String timeStamp = String.valueOf(Calendar.getInstance().getTime().getTime());
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + '_' + timeStamp;
            } else {
                fileName = fileName + '_' + timeStamp;
            }
            File outputFile = new File(videoDir.getAbsolutePath(), fileName + ".mp4");
            outputUris[0] = Uri.fromFile(outputFile);

            try {
                fos[0] = new FileOutputStream(outputFile);
                new DownloadFileFromURL(getActivity(), type, fos[0], outputUris[0]).execute(url);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save video");
            }
        }

    }

    /**
     * Static so the channel is created once per process and reused by every download task.
     */
    private static NotificationManager notifManager;
    private static NotificationChannel mChannel;

    /**
     * Returning true after loading the URL itself keeps link navigation inside this WebView
     * instead of handing it to another app.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Copies a URL's bytes into a prepared output stream; the Activity is held weakly so a closed
     * screen is not kept in memory, and the result is the output URI string, or null on any
     * failure.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * 1 means download and notify; 2 means share through a chooser.
         */
        private int type = 1;
        private WeakReference<Activity> context;
        private OutputStream fos;
        private Uri outputUri;

        DownloadFileFromURL(Activity context, int type, OutputStream fos, Uri outputUri) {
            this.context = new WeakReference<>(context);
            this.type = type;
            this.fos = fos;
            this.outputUri = outputUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // The URL is resolved again; one connection supplies the content length and
                // openStream reads the body.
                URL url = new URL(VolleyService.resolve(f_url[0]));
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lenghtOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                OutputStream output = fos;
                // Copies in 1024-byte chunks; progress is total*100/length, for example 512000 of
                // 1024000 bytes gives 50.
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Null tells onPostExecute to show the failure toast matching the type.
                return null;
            }
            return String.valueOf(outputUri);
        }


        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String s) {
            // If the activity has already been collected, the result is dropped with no toast,
            // notification or share.
            if (context.get() != null) {
                MyProgressDialog.dismiss();
                if (s != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Uri savedUri = Uri.parse(s);
                        String path = savedUri.getPath();
                        // Before Android 10 a media scan makes the new file appear in gallery and
                        // video apps.
                        MediaScannerConnection.scanFile(
                                context.get(),
                                new String[]{path},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                }
                        );

                    }
                    Uri outputUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Uri savedUri = Uri.parse(s);
                        String path = savedUri.getPath();
                        // File URIs cannot be passed to other apps on Nougat and later, so the
                        // path is wrapped in a content URI; the authority must match a provider
                        // declared in the manifest.
                        outputUri = FileProvider.getUriForFile(
                                context.get(),
                                "com.lorrelix.littlebees.fileprovider", new File(path));
                        if (type == 1) {
                            AppController.getInstance().setToast("Video downloaded to Download/LittleBees");
                            sendNotification(outputUri);
                        } else {
                            shareToOtherApps(outputUri);
                        }

                    } else {
                        if (type == 1) {
                            AppController.getInstance().setToast("Video downloaded to Download/LittleBees");
                            sendNotification(Uri.parse(s));
                        } else {
                            shareToOtherApps(Uri.parse(s));
                        }

                    }
                } else {
                    if (type == 1) {
                        AppController.getInstance().setToast("Sorry, some problem was occurred while downloading this file");
                    } else {
                        AppController.getInstance().setToast("Sorry, some problem was occurred while sharing this file");
                    }

                }
            }
        }

        /**
         * Posts a "Download Successful" notification whose tap opens the video with read/write
         * access granted; the request code comes from the current time so each notification keeps
         * its own PendingIntent.
         */
        private void sendNotification(Uri fileUri) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PendingIntent contentIntent;
            // FLAG_IMMUTABLE is required from Android 12; the Marshmallow-to-11 branch sets the
            // same flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Oreo and later need a channel, created once with id "0"; the notification id comes
            // from the clock so several downloads each keep a notification, while the older path
            // uses fixed id 123, so a new notification replaces the previous one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notifManager == null) {
                    notifManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                }

                if (mChannel == null) {
                    mChannel = new NotificationChannel("0", "Download Successful", NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableVibration(true);
                    notifManager.createNotificationChannel(mChannel);
                }
                Notification notification;

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppController.getInstance(), "0");
                notificationBuilder.setContentTitle("Download Successful")
                        .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp))
                        .setContentIntent(contentIntent)
                        .setSound(RingtoneManager.getDefaultUri((RingtoneManager.TYPE_NOTIFICATION)));
                notification = notificationBuilder.build();
                notifManager.notify((int) System.currentTimeMillis(), notification);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance());
                builder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp));
                builder.setContentTitle("Download Successful");

                NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(123, builder.build());
            }

        }

        /**
         * Sends the video URI as a stream extra through a chooser; only reached after
         * onPostExecute has confirmed the activity is still present.
         */
        private void shareToOtherApps(Uri outputUri) {
            Intent videoShareIntent = new Intent(Intent.ACTION_SEND);
            videoShareIntent.setType("video/*");
            videoShareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
            context.get().startActivity(Intent.createChooser(videoShareIntent, "Share Video"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics on each resume, using the host activity's
        // class name.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Video View ",
                getActivity().getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        // Closes the shared progress dialog and the chooser so neither outlives the view; a
        // download already running keeps going and dismisses the dialog again when it finishes.
        super.onDestroyView();
        MyProgressDialog.dismiss();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
