/*
 * Shows an album's images full screen in a swipeable pager and saves the image on the current page
 * to the device's Downloads. The fragment arguments supply the attachment list and a start index,
 * and onCreate keeps each attachment's Medium-size path as one page. The overflow menu's download
 * item asks for storage permission where it is needed. downloadImage then opens an output stream
 * (a MediaStore entry from Android 10, a plain file before) and hands it, with the image's Uri, to
 * a background task. That task copies the network bytes into the stream, then shows a toast and
 * posts a notification that opens the saved image.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.AlbumAttachModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.views.TouchImageAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowImageFragment extends Fragment {

    private ArrayList<AlbumAttachModel> albumAttachList = new ArrayList<>();
    /**
     * One Medium-size image path per page, in attachment order; the pager's current index reads
     * this list directly in downloadImage.
     */
    private ArrayList<String> urlsList = new ArrayList<>();
    private ViewPager imageViewPager;
    private String albumID;
    /**
     * Index of the page to open first; Bundle.getInt yields 0 when the key is absent.
     */
    private int position = 0;
    /**
     * Static, so every instance shares them; sendNotification creates them lazily on Android 8 and
     * later, and the channel is registered once per process.
     */
    private static NotificationManager notifManager;
    private static NotificationChannel mChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        albumAttachList.clear();
        urlsList.clear();
        // Throws if the arguments or the list are absent, so callers must set both through
        // setArguments.
        albumAttachList.addAll(bundle.getParcelableArrayList("albumAttachList"));
        for (int i = 0; i < albumAttachList.size(); i++) {
            AlbumAttachModel model = albumAttachList.get(i);
            // An attachment with no URL list, or no Medium entry, adds no page, so a page index
            // matches the attachment index only while each attachment has exactly one Medium path.
            if (model.getURLs() != null) {
                for (int j = 0; j < model.getURLs().size(); j++) {
                    if (model.getURLs().get(j).getSize().equals("Medium")) {
                        urlsList.add(model.getURLs().get(j).getPath());
                    }
                }
            }
        }
        albumID = bundle.getString("albumID");
        position = bundle.getInt("position");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.specific_image_frag_lay, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Locks portrait and hides the host activity's drawer, bottom bar and child controls,
        // leaving a fixed title while this screen is up.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).lockDrawer();
        ((MainActivity) getActivity()).bnve.setVisibility(View.GONE);
        ((MainActivity) getActivity()).childImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).centerTitle.setText("Image");
        ((MainActivity) getActivity()).centerTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).childSelLay.setVisibility(View.GONE);
        ((MainActivity) getActivity()).imgNoti.setVisibility(View.GONE);
        imageViewPager = view.findViewById(R.id.image_pager);
        // Exactly one URL uses the adapter's single-image constructor; any other count, including
        // zero, uses the list constructor.
        if (urlsList.size() == 1) {
            imageViewPager.setAdapter(new TouchImageAdapter(urlsList.get(0), getActivity()));
        } else {
            imageViewPager.setAdapter(new TouchImageAdapter(urlsList, getActivity()));
            imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        // Scrolls smoothly to the tapped image; position is an index into urlsList.
        imageViewPager.setCurrentItem(position, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clicks are handled on the item's action view, which also serves as the popup's anchor.
        MenuItem threeDotsItem = menu.findItem(R.id.three_dots);
        threeDotsItem.setVisible(true);
        threeDotsItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOptionsPopUp(threeDotsItem);
            }
        });
    }

    private void setOptionsPopUp(MenuItem threeDotsItem) {
        PopupMenu popup = new PopupMenu(getActivity(), threeDotsItem.getActionView());
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.specific_image_menu, popup.getMenu());

        try {
            // Reflection reaches the popup's internal helper and calls setForceShowIcon so the
            // menu icons are drawn; any exception along the way falls to the catch.
            Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            Object mPopup = mFieldPopup.get(popup);
            mPopup.getClass()
                    .getDeclaredMethod("setForceShowIcon", boolean.class)
                    .invoke(mPopup, true);

            // Skipping show on a finishing activity avoids attaching a popup window to an activity
            // being torn down.
            if (!getActivity().isFinishing()) {
                popup.show();
            }

        } catch (Exception e) {
            // Without the icons the popup still shows, and still gets its click listener below.
            if (!getActivity().isFinishing()) {
                popup.show();
            }
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The popup is dismissed and the click reported handled for every item, but only
                // action_download starts any work.
                popup.dismiss();
                if (item.getItemId() == R.id.action_download) {
                    goToDownload();
                }

                return true;
            }
        });
    }

    private void goToDownload() {
        // Permission is requested only on Android 6 to 9: before 6 it is granted at install, and
        // from 10 the MediaStore insert needs none for the app's own entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((MainActivity) getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 106, new PermissionListener() {
                    @Override
                    public void onGranted(int requestcode) {
                        if (requestcode == 106) {
                            downloadImage();
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                    }
                });
            } else {
                downloadImage();
            }
        } else {
            downloadImage();
        }
    }

    private void downloadImage() {
        // Saves the page currently shown, which may differ from the page first opened.
        String pathToImage = urlsList.get(imageViewPager.getCurrentItem());
        // The last URL segment, URL-decoded, becomes the base name. For example ".../my%20pic.png"
        // gives "my pic.png", which is saved as "my pic_1700000000000.jpg". The extension, if any,
        // is dropped.
        String imageName = pathToImage.substring(pathToImage.lastIndexOf('/') + 1);
        // The one-argument decode uses the platform default charset.
        imageName = URLDecoder.decode(imageName);
        final OutputStream[] fos = {null};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String timestamp = String.valueOf(new Date().getTime());
            // The regex strips the last dot and everything after it; a name without a dot stays
            // whole, so "photo" becomes "photo_" plus the current milliseconds, which keeps
            // repeated saves apart.
            String fileName = imageName.replaceAll("\\.[^.]*$", "") + "_" + timestamp;

            ContentResolver resolver = getActivity().getContentResolver();

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // MediaStore creates the two-level folder under Downloads named in RELATIVE_PATH; the
            // pre-10 branch has to call mkdirs itself.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesImages");

            // insert returns the content Uri of the new, empty row; the task reports this Uri on
            // success and the notification opens it.
            Uri imageuri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            try {
                // The stream is opened here but the task closes it after copying, so ownership
                // passes to DownloadFileFromURL. On FileNotFoundException no task starts and a
                // toast appears.
                fos[0] = resolver.openOutputStream(imageuri);
                new DownloadFileFromURL(getActivity(), fos[0], imageuri).execute(pathToImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save image");
            }

        } else {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appFolder = new File(folder.getAbsolutePath(), "LittleBees");
            // If the folders cannot be made, the FileOutputStream below throws
            // FileNotFoundException and the same toast appears.
            appFolder.mkdirs();

            File imagesFolder = new File(appFolder.getAbsolutePath(), "LittleBeesImages");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdirs();
            }

            String timestamp = String.valueOf(new Date().getTime());
            String fileName = imageName.replaceAll("\\.[^.]*$", "") + "_" + timestamp;
            File image_file = new File(imagesFolder.getAbsolutePath(), fileName + ".jpg");
            // A file Uri is passed on; onPostExecute turns it back into a path for the media scan
            // and for a FileProvider Uri.
            Uri imageuri = Uri.fromFile(image_file);

            try {
                fos[0] = new FileOutputStream(image_file);
                new DownloadFileFromURL(getActivity(), fos[0], imageuri).execute(pathToImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppController.getInstance().setToast("Failed to save image");
            }
        }

    }

    /**
     * Copies the bytes at one URL into a stream it was given, off the main thread, and reports the
     * outcome on the main thread. The activity is held weakly so a running download does not keep
     * a closed screen alive, and any result that arrives after the activity is gone is dropped.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private Uri imageuri;
        private OutputStream fos;
        private WeakReference<Activity> context;

        DownloadFileFromURL(Activity context, OutputStream fos, Uri imageuri) {
            super();
            this.context = new WeakReference<>(context);
            this.fos = fos;
            this.imageuri = imageuri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is dismissed in onPostExecute only if the activity still
            // exists.
            MyProgressDialog.show(context.get(), R.string.downlod_msg);
        }

        @Override
        protected String doInBackground(String... url) {
            int count;

            try {
                // The path passes through VolleyService.resolve before the URL is built; a
                // malformed result falls to the catch and yields null.
                URL fileUrl = new URL(VolleyService.resolve(url[0]));
                URLConnection con = fileUrl.openConnection();
                con.connect();

                // The header's content length gives the percentage: after 512 of 2048 bytes, 512 *
                // 100 / 2048 = 25.
                int lenghtOfFile = con.getContentLength();
                InputStream input = new BufferedInputStream(fileUrl.openStream(), 8192);

                OutputStream output = fos;

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                // Closing the given stream once every byte is written completes the MediaStore
                // entry or file.
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, in the network or in the write, returns null, which onPostExecute
                // reports with an error toast.
                return null;
            }

            // Success is signalled by the Uri string: a content Uri from Android 10, a file Uri
            // before.
            return String.valueOf(imageuri);
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String path) {
            // Nothing runs once the activity has been collected, not even the dialog dismissal.
            if (context.get() != null) {
                MyProgressDialog.dismiss();

                if (path != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Uri uri = Uri.parse(path);
                        String pathVal = uri.getPath();
                        // Scanning adds the new file to the media index so galleries can find it;
                        // from Android 10 the MediaStore insert already created that row.
                        MediaScannerConnection.scanFile(context.get(),
                                new String[]{pathVal}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Uri uri = Uri.parse(path);
                        String pathVal = uri.getPath();
                        // From Android 7 a file Uri cannot be handed to other apps, so the path is
                        // wrapped in a content Uri from this app's FileProvider authority, and the
                        // view intent grants read access to it.
                        Uri uriVal = FileProvider.getUriForFile(context.get(), "com.lorrelix.littlebees.fileprovider", new File(pathVal));

                        AppController.getInstance().setToast("Image downloaded to Download/LittleBees");
                        sendNotification(context.get(), uriVal);
                    } else {
                        AppController.getInstance().setToast("Image downloaded to Download/LittleBees");
                        sendNotification(context.get(), Uri.parse(path));
                    }

                } else {
                    AppController.getInstance().setToast("Some error occurred!Try again");
                }
            }
        }
    }

    /**
     * Posts a notification whose tap opens the saved image with ACTION_VIEW. The request code and
     * the notification id both come from the current milliseconds cast to int, so each download
     * gets its own PendingIntent and its own notification instead of replacing the previous one.
     */
    private static void sendNotification(Context context, Uri path) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(path, "image");
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set;
        // the Android 6 to 11 branch sets the same flags, and older versions lack FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the first notification on Android 8 or later registers channel "0"; the builder
            // below must use that same id, or the system does not show the notification.
            if (notifManager == null) {
                notifManager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            }

            if (mChannel == null) {
                mChannel = new NotificationChannel("0", "Download Successful", NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(), "0");

            NotificationCompat.Builder mBuilder = builder.setContentTitle("Download Successful")
                    .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_file_download_black_24dp))
                    .setContentIntent(pendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = mBuilder.build();
            notifManager.notify((int) System.currentTimeMillis(), notification);
        } else {
            // Before Android 8 there are no channels, so this builder takes no channel id and a
            // manager is fetched on each call.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppController.getInstance());
            notificationBuilder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_download_black_24dp));
            notificationBuilder.setContentTitle("Download Successful");

            NotificationManager notificationManager = (NotificationManager)
                    AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
        }

    }

}
