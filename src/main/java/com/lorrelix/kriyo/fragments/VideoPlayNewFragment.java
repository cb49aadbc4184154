/*
 * Plays a video from a URI passed in the fragment arguments, and offers Share and Download of the
 * server copy of that video through an options menu. onCreate reads the arguments and a per-child
 * permission flag from Shared, and the menu click checks that flag. On versions before Q it then
 * requests storage permissions, and in all cases it shows a two-item choice dialog. Either choice
 * calls goToDownload, which opens an output stream and hands it to DownloadFileFromURL, an
 * AsyncTask that copies the bytes in the background and then posts a notification or opens a share
 * chooser.
 */
package com.lorrelix.kriyo.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.remote.InputStreamVolleyRequest;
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
import java.util.Date;
import java.util.List;

public class VideoPlayNewFragment extends Fragment{

    AmazonS3Client s3;
    InputStreamVolleyRequest request;
    String videoKey,videoUri;
    ProgressDialog pDialog;
    VideoView videoView;
    MediaController mediaController;
    Uri clip;
    private FeeTagSelectDialog dialog;
    /**
     * Static, so the notification manager and channel cached by the fragment's own
     * sendNotification are shared by every instance of this fragment.
     */
    private static NotificationManager notifManager;
    private static NotificationChannel mChannel;
    VideoView videoview;
    /**
     * Only the value "0" allows download and share; any other value makes the menu click show a
     * refusal toast.
     */
    private String shareDownloadVideo = "0";
    /**
     * Source URL for download and share; when it is null, a menu click with sharing allowed does
     * nothing.
     */
    private String serverUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes arguments were set with both keys; getArguments() returning null would throw
        // here.
        videoUri = getArguments().getString("video");
        serverUrl = getArguments().getString("serverUrl");

        Shared shared = new Shared();
        shareDownloadVideo = shared.getCurrentChiled(getActivity()).getShareDownloadVideo();
        // A child record without the flag is treated as "0", so download and share stay allowed.
        if (shareDownloadVideo == null) shareDownloadVideo = "0";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_view_frag, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Unspecified orientation lets the video rotate with the device; the lines below hide
            // the activity's navigation and child-selection chrome for full attention on playback.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((MainActivity) getActivity()).lockDrawer();
            MainActivity.hideKeyboard(getActivity());
            ((MainActivity)getActivity()).bnve.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setText("Attachments");
            ((MainActivity)getActivity()).childImage.setVisibility(View.GONE);
            ((MainActivity)getActivity()).centerTitle.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility(View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility(View.GONE);
        }
        videoview = view.findViewById(R.id.VideoView);

        // Non-cancelable, so the user cannot dismiss it; it is closed only by the prepared or
        // error listener, or by the catch block below.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setTitle(getResources().getString(R.string.wait_message));
        pDialog.setMessage("Buffering...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();


        try {
            MediaController controller = new MediaController(getActivity());
            controller.setAnchorView(videoview);

            Uri video = Uri.parse(videoUri);
            videoview.setMediaController(controller);
            videoview.setVideoURI(video);

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the completion listener is not called for this failure.
            videoview.setOnErrorListener((mediaPlayer, what, extra) -> {
                pDialog.dismiss();
                AppController.getInstance().setToast("Can't play this video");
                return true;
            });

            videoview.setOnCompletionListener(mediaPlayer -> {

            });

            // Playback starts on its own as soon as the media is prepared; the attached
            // MediaController gives pause and seek.
            videoview.setOnPreparedListener(player -> {
                pDialog.dismiss();
                player.start();
            });


            videoview.setFocusable(false);
            videoview.setClickable(false);
        }
        catch (Exception e) {
            pDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.download,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The click is taken from the item's action view, not from onOptionsItemSelected, and the
        // listener is attached again each time the menu is prepared.
        MenuItem menuItem=menu.findItem(R.id.menu_download);
        menuItem.setVisible(true);
        menuItem.getActionView().setOnClickListener(v -> {
            if (shareDownloadVideo.equals("0")) {
                if (serverUrl != null) {
                    // Runtime storage permission is asked only from M up to before Q; below M it
                    // is granted at install, and from Q the MediaStore path needs none for the
                    // app's own Downloads entry.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((MainActivity) getActivity())
                                    .requestPermissions(getActivity(), new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 106, new PermissionListener() {
                                        @Override
                                        public void onGranted(int requestCode) {
                                            // 106 matches the request code passed above, so only
                                            // this request opens the popup.
                                            if (requestCode == 106)
                                                setOptionsPopup();
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }
                                    });
                        } else
                            setOptionsPopup();
                    } else {
                        setOptionsPopup();
                    }
                }
            } else {
                AppController.getInstance().setToast("School has barred download/share option for this video");
            }
        });
    }

    private void setOptionsPopup() {
        // The callback switches on these exact strings, so a label changed here must also change
        // in the switch.
        ArrayList<String> feeTagList = new ArrayList<>();
        feeTagList.add("Share");
        feeTagList.add("Download");

        dialog = new FeeTagSelectDialog(getActivity(),
                tag -> {
                    switch (tag) {
                        case "Download":
                            // Action key 1 ends in a notification and 2 in a share chooser; see
                            // onPostExecute.
                            goToDownload(serverUrl, 1);
                            break;
                        case "Share":
                            goToDownload(serverUrl, 2);
                            break;
                    }
                }, feeTagList);

        // The dialog is shown only while the activity is alive; the title is set afterwards either
        // way.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        dialog.setTitle("Select");
    }

    private void goToDownload(String videoLink, int actionKey) {
        // Leaves at once when detached, since both branches need the activity for the resolver or
        // the task.
        if (getActivity() == null)
            return;

        // Takes the last path segment of the link and percent-decodes it. For example,
        // ".../a%20b.mov" gives "a b.mov". Both branches below cut off everything from the last
        // dot onward, if there is one.
        String lastSegment = videoLink.substring(videoLink.lastIndexOf('/') + 1);
        String fileNameWithExtn = URLDecoder.decode(lastSegment);
        OutputStream outputStream = null;
        Uri outputUri;
        // From Q the file goes through MediaStore; before Q it is written straight to the public
        // Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String timeStamp = String.valueOf(new Date().getTime());
            // The regex removes the last dot and everything after it, then a millisecond timestamp
            // is added; "a b.mov" at time 12345 becomes "a b_12345", saved as "a b_12345.mp4".
            String fileName = fileNameWithExtn.replaceAll("\\.[^.]*$", "") + "_" + timeStamp;

            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".mp4");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // Places the entry in a two-level subfolder under Downloads, the same folders the
            // pre-Q branch creates.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesVideos");
            outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try {
                // The stream is handed to the task, which writes, flushes and closes it on
                // success.
                outputStream = resolver.openOutputStream(outputUri);
                new DownloadFileFromURL(
                        getActivity(),
                        actionKey,
                        outputStream,
                        outputUri)
                        .execute(videoLink);
            } catch (FileNotFoundException exception) {
                exception.printStackTrace();
                AppController.getInstance().setToast("Failed to save video");
                // No task is started, so the user sees only this toast.
                return;
            }
        } else {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            file = new File(file.getAbsolutePath(), "LittleBees");
            // mkdirs returns false when the folder already exists, which is harmless here.
            file.mkdirs();
            file = new File(file.getAbsolutePath(), "LittleBeesVideos");
            if (!file.exists()) file.mkdirs();

            String timeStamp = String.valueOf(new Date().getTime());
            String fileName = fileNameWithExtn.replaceAll("\\.[^.]*$", "") + "_" + timeStamp;

            File outputFile = new File(file.getAbsolutePath(), fileName + ".mp4");
            // A file URI is kept for the media scan; onPostExecute turns it into a FileProvider
            // URI before showing or sharing it.
            outputUri = Uri.fromFile(outputFile);
            try {
                outputStream = new FileOutputStream(outputFile);
                new DownloadFileFromURL(
                        getActivity(),
                        actionKey,
                        outputStream,
                        outputUri)
                        .execute(videoLink);
            } catch (FileNotFoundException exception) {
                exception.printStackTrace();
                AppController.getInstance().setToast("Failed to save video");
            }
        }
    }

    /**
     * Static nested, so the task holds no reference to the fragment; the activity is held weakly
     * so a finished activity can be collected while the download runs.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private WeakReference<Activity> context;
        private Uri outputUri;
        /**
         * Per-task instance fields, unlike the fragment's static ones, so each task looks up the
         * manager and the channel afresh.
         */
        private NotificationManager notifManager;
        private NotificationChannel mChannel;
        private OutputStream fos;
        /**
         * 1 posts a download notification; any other value opens the share chooser.
         */
        private int type;

        DownloadFileFromURL(Activity context, int type, OutputStream output, Uri outputUri) {
            this.context = new WeakReference<>(context);
            this.type = type;
            fos = output;
            this.outputUri = outputUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays up until onPostExecute or the fragment's onDestroyView dismisses it.
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                // This first connection is used only for the content length; url.openStream below
                // opens a second connection for the data.
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = fos;

                // Bytes move in 1024-byte chunks, while the buffered input reads ahead in blocks
                // of 8192.
                byte[] data = new byte[1024];

                long total = 0;

                // Copies until read returns -1 at end of stream; each step publishes the
                // percentage so far, for example 512000 of 1024000 bytes gives "50".
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // Output the file for particular length
                    output.write(data, 0, count);
                }

                // Closing the stream completes the file, or the MediaStore entry from Q on.
                output.flush();
                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // a null result reports the failure in onPostExecute
                return null;
            }
            // A non-null string marks success; onPostExecute tells success from failure by this
            // value alone.
            return String.valueOf(outputUri);
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * *
         */
        @Override
        protected void onPostExecute(final String outputUri) {
            // If the activity is gone, nothing more is done, not even dismissing the progress
            // dialog.
            if (context.get() == null)
                return;

            MyProgressDialog.dismiss();

            if (outputUri != null) {
                // Before Q the file was written outside MediaStore, so a scan is needed for
                // gallery and file apps to list it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String filePath = Uri.parse(outputUri).getPath();
                    MediaScannerConnection.scanFile(context.get(), new String[]{filePath}, null, (path, uri) -> {
                    });
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    File file = new File(Uri.parse(outputUri).getPath());
                    // A file URI cannot be handed to other apps from N onward, so the file is
                    // wrapped in a content URI; the authority must match a FileProvider declared
                    // for the app, or this call throws.
                    Uri fileUri = FileProvider.getUriForFile(
                            context.get(),
                            "com.lorrelix.littlebees.fileprovider",
                            file);
                    AppController.getInstance().setToast("Video downloaded to Download/LittleBees");
                    if (type == 1)
                        sendNotification(fileUri);
                    else
                        shareToOtherApps(fileUri);
                } else {
                    AppController.getInstance().setToast("Image downloaded to Download/LittleBees");
                    if (type == 1)
                        sendNotification(Uri.parse(outputUri));
                    else
                        shareToOtherApps(Uri.parse(outputUri));
                }
            } else {
                // The failure message depends only on the chosen action, not on the cause.
                if (type == 1)
                    AppController.getInstance().setToast("Sorry, some problem was occurred while downloading this file");
                else
                    AppController.getInstance().setToast("Sorry, some problem was occurred while sharing this file");
            }
        }

        /**
         * Builds a view intent for the saved video with read and write grants, so the app opened
         * from the notification can read the content URI.
         */
        private void sendNotification(Uri filePath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(filePath, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PendingIntent operation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code is the current time in milliseconds cut to an int, so each
                // download gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite
                // the data of an earlier one.
                operation = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                operation = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // From O a notification must name a channel; the channel id "0" is created once with
            // high importance and vibration, and a repeat create call with the same id leaves it
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notifManager == null)
                    notifManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID = "0";
                String name = "Download Successful";
                if (mChannel == null) {
                    mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableVibration(true);
                    notifManager.createNotificationChannel(mChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(), CHANNEL_ID);

                builder.setContentTitle(name)
                        .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp))
                        .setContentIntent(operation)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                Notification notification = builder.build();
                // The time-based id gives each download its own entry, while the pre-O branch
                // below always uses id 123, so each new notification replaces the previous one.
                notifManager.notify((int) System.currentTimeMillis(), notification);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance());
                builder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
                builder.setContentIntent(operation);
                builder.setAutoCancel(true);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.get().getResources(), R.drawable.ic_file_download_black_24dp));
                builder.setContentTitle("Download Successful");
                NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(123, builder.build());
            }
            AppController.getInstance().setToast("Video downloaded to LittleBeesVideos");
        }

        /**
         * Called only after onPostExecute checked that the activity is still alive, so
         * context.get() is non-null here.
         */
        private void shareToOtherApps(Uri fileUri) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            context.get().startActivity(Intent.createChooser(shareIntent, "Share Video"));
        }
    }

    /**
     * Same steps as the task's sendNotification, but it uses the fragment's static manager and
     * channel and takes its resources from getActivity(), so it needs an attached fragment.
     */
    private void sendNotification(Uri filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(filePath, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        PendingIntent operation;
        // The S branch and the M branch pass the same flags; FLAG_IMMUTABLE is required from S
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            operation = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            operation = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            operation = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifManager == null)
                notifManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "0";
            String name = "Download Successful";
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(), CHANNEL_ID);

            builder.setContentTitle(name)
                    .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_file_download_black_24dp))

                    .setContentIntent(operation)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // Each call gets a time-based id, so notifications stack instead of replacing each
            // other; before O the fixed id 123 makes each one replace the last.
            notifManager.notify((int) System.currentTimeMillis(), notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance());
            builder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
            builder.setContentIntent(operation);
            builder.setAutoCancel(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_file_download_black_24dp));
            builder.setContentTitle("Download Successful");
            NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(123, builder.build());
        }
        AppController.getInstance().setToast("Video downloaded to LittleBeesVideos");
    }

    /**
     * Uses getActivity() directly, so the fragment must still be attached when this runs.
     */
    private void shareToOtherApps(Uri fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        getActivity().startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Reports this screen to analytics on every resume, named after the hosting activity's
            // class.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Video Play", getActivity().getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the download progress and the choice dialog so no window outlives the view; a
        // running download task goes on, and its onPostExecute still runs while the activity is
        // alive.
        MyProgressDialog.dismiss();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
