/*
 * Shows a QR code for the child stored as current in shared preferences and saves a snapshot of
 * the QR section as a JPEG in a folder under Downloads. onCreate loads the child, and
 * onViewCreated changes the host activity's chrome, binds the views, draws the QR and wires the
 * download button. A tap runs loadView, after a runtime storage-permission request on M to P.
 * loadView writes the image through MediaStore on Q and later, or straight into the public
 * Downloads directory on older releases, then calls sendNotification so that tapping the
 * notification opens the saved image. The host must be MainActivity, because its fields are
 * reached through casts.
 */
package com.lorrelix.kriyo.fragments;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.models.Details;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.shardpreferences.Shared;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;
import com.lorrelix.kriyo.utils.QrCodeGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChildQRCodeFragment extends Fragment {
    /**
     * Read once in onCreate and used for the hint text, school name, QR payload and file name, so
     * it must be non-null by the time the view is created.
     */
    private Details currentChild;
    /**
     * Created on the first notification on O and later, then reused so the channel is registered
     * only once per fragment instance.
     */
    NotificationChannel mChannel;
    private Shared sp;
    private TextView qrHintTxt,childSchoolName;
    private FloatingActionButton qrDownload;
    private ImageView qrImage;
    private LinearLayout linearLayout;
    /**
     * Cached only by the O-and-later notification path; the older path fetches its own manager
     * each time.
     */
    private NotificationManager notifManager;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp=new Shared();
        // Loaded before the view exists because onViewCreated and goToGenerate read it straight
        // away.
        currentChild = sp.getCurrentChiled(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_child_att_qr_lay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Locks portrait, hides the bottom bar, child picker, child image and notification
            // icon, and shows a centred title instead.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity)getActivity()).lockDrawer();
               ((MainActivity)getActivity()).bnve.setVisibility( View.GONE);
            ((MainActivity)getActivity()).childImage.setVisibility( View.GONE);
            ((MainActivity)getActivity()).centerTitle.setVisibility( View.VISIBLE);
            ((MainActivity)getActivity()).childSelLay.setVisibility( View.GONE);
            ((MainActivity)getActivity()).imgNoti.setVisibility( View.GONE);
            ((MainActivity)getActivity()).centerTitle.setText("Attendance QR");
        }
        // Must run before the setText calls and goToGenerate, which use the fields it binds.
        initView(view);
        qrHintTxt.setText("Scan this QR to mark the check-in/out of "+currentChild.getFirstname());
        childSchoolName.setText(currentChild.getSchoolname());



        // The QR is drawn once per view creation; it does not change while the screen is shown.
        goToGenerate();

        qrDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null) {

                    // Below Q the image is written to a public path, which needs
                    // WRITE_EXTERNAL_STORAGE; from M that has to be asked for at runtime, while
                    // below M it is granted at install. From Q on, MediaStore inserts into
                    // Downloads need no permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PermissionListener listener = new PermissionListener() {
                                @Override
                                public void onGranted(int requestCode) {
                                    // The wait dialog is shown before loadView, and loadView
                                    // dismisses it on every way out, including failures.
                                    MyProgressDialog.show(getActivity(), R.string.wait_message);
                                    loadView();
                                }

                                // A denial shows nothing; no dialog was opened, so none needs
                                // dismissing.
                                @Override
                                public void onDenied(List<String> deniedPermissions) {
                                }
                            };

                            ((MainActivity)getActivity()).requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101, listener);
                        }else {
                            MyProgressDialog.show(getActivity(), R.string.wait_message);
                            loadView();
                        }
                    } else {                    
                        MyProgressDialog.show(getActivity(), R.string.wait_message);
                        loadView();

                    }
                }
            }

        });

    }

    public void loadView()
    {
        try {
            // The drawing cache holds the layout as it is currently rendered, with the QR and both
            // texts, and the bitmap is taken from it before the cache is turned off again.
            linearLayout.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(linearLayout.getDrawingCache());
            linearLayout.setDrawingCacheEnabled(false);

            OutputStream fos= null;
            Uri uri;
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => "+c.getTime());

            // Dots replace colons so the time is safe in a file name, and the resolution is one
            // second, so two saves in the same second build the same name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
            String formattedDate = df.format(c.getTime());
            // Matches backslash, slash, colon, asterisk, question mark, double quote, angle
            // brackets and pipe; a first name such as A/B becomes A_B.
            String forbiddenCharsRegex = "[\\\\/:*?\"<>|]";
            String name = currentChild.getFirstname();
            name = name.replaceAll(forbiddenCharsRegex, "_");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name+"'s QR Code " + formattedDate + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // The relative path places the file in two nested folders under the shared
                // Download directory.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesQRCodes");
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                try {
                    fos = resolver.openOutputStream(uri);
                    // compress answers false when the bytes could not be written, as on a full storage.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos)) throw new IOException("QR Code not written");
                    fos.flush();
                    // The stream is closed before the notification is sent, so the image is
                    // complete when a viewer opens it.
                    fos.close();
                    AppController.getInstance().setToast("QR Code downloaded to Download/LittleBees");
                    sendNotification(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save QR Code");
                    MyProgressDialog.dismiss();
                    return;
                }

            } else {
                // These for devices running on android < Q
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is not checked; if the folders cannot be made, the
                // FileOutputStream below fails with FileNotFoundException and the save is reported
                // as failed.
                File folder = new File(downloadFolder.getAbsolutePath(), "LittleBees");
                folder.mkdirs();
                File qrCodesFolder = new File(folder.getAbsolutePath(), "LittleBeesQRCodes");
                if (!qrCodesFolder.exists())
                    qrCodesFolder.mkdirs();

                // The name follows the same pattern as the MediaStore display name: the cleaned
                // first name, "'s QR Code ", the timestamp, then .jpg.
                File image = new File(qrCodesFolder.getAbsolutePath(), name+"'s QR Code " + formattedDate + ".jpg");

                Uri.fromFile(image);

                try {
                    fos = new FileOutputStream(image);
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw new IOException("QR Code not written");
                    fos.flush();
                    fos.close();

                    // The scan registers the new file with the media store so gallery and file
                    // apps list it.
                    scanFile(image.getAbsolutePath());

                    String filePath = image.getAbsolutePath();
                    // FileProvider turns the file path into a content URI that other apps may
                    // open; the authority and a path covering this folder must be declared for the
                    // provider, or this call throws and the outer catch reports a failure even
                    // though the file is already written.
                    Uri image_uri = FileProvider.getUriForFile(getActivity(), "com.lorrelix.littlebees.fileprovider",
                            new File(filePath));
                    AppController.getInstance().setToast("QR Code downloaded to Download/LittleBees");
                    sendNotification(image_uri);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppController.getInstance().setToast("Failed to save QR Code");
                    MyProgressDialog.dismiss();
                    return;
                }
            }
            // Reached only when the chosen branch completed without returning early.
            MyProgressDialog.dismiss();
            AppController.getInstance().setToast(currentChild.getFirstname()+"'s QR Code downloaded to" + "LittleBeesQRCodes");

        } catch (Throwable e) {
            // Any other failure, such as no MediaStore entry, a full storage or a null first name, is told
            // and ends the wait.
            e.printStackTrace();
            AppController.getInstance().setToast("Failed to save QR Code");
            MyProgressDialog.dismiss();
        }
    }

    private void scanFile(String absolutePath) {
        // The completion callback is empty, so the URI produced by the scan is not used.
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{absolutePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

    }

    private void goToGenerate() {
        // The payload is the school id and the child id joined by a comma; school id S1 with child
        // id 42 gives S1,42.
        String qrData=currentChild.getSchoolid()+","+currentChild.get_id();
        Bitmap bitmap= QrCodeGenerator.encodeAsBitmap(qrData);
        qrImage.setImageBitmap(bitmap);
    }


    private void initView(View view) {
       qrHintTxt = view.findViewById(R.id.tx_qr_hint);
       childSchoolName = view.findViewById(R.id.tx_school_name);
       qrDownload = view.findViewById(R.id.qr_download);
       qrImage=view.findViewById(R.id.qr_image);
       linearLayout=view.findViewById(R.id.linear_lay);

    }


    /**
     * Builds a VIEW intent on the saved image, wraps it in a PendingIntent and posts a
     * notification titled Download Successful that opens the image when tapped.
     */
    public void sendNotification(Uri photoURI) {

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationIntent.setDataAndType(photoURI, "image");
            // The grant flags let the viewer app read the content URI handed over from this app.
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } else {
            notificationIntent.setDataAndType(photoURI, "image");
        }

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is the current time cut to an int, so each download gets its own
            // PendingIntent instead of replacing the last one; FLAG_IMMUTABLE is required when
            // targeting S and is also set from M.
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(AppController.getInstance(), (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // From O a notification must name a channel, so channel "0" is created once with high
        // importance and vibration before the first post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifManager == null) {
                notifManager =
                        (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (mChannel == null) {
                mChannel =
                        new NotificationChannel("0", "Download Successful", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);

            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppController.getInstance(), "0");

            builder.setContentTitle("Download Successful")
                    .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_file_download_black_24dp))
                    .setContentIntent(pendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // The time-based id keeps every download as a separate notification, while the pre-O
            // branch uses the fixed id 123, so each new one there replaces the previous one.
            notifManager.notify((int) System.currentTimeMillis(), notification);
        } else {
        // Below O there are no channels, so the builder is created without a channel id.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(AppController.getInstance());

        mBuilder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_download_black_24dp));
        mBuilder.setContentTitle("Download Successful");
        NotificationManager mNotificationManager =
                (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(123, mBuilder.build());
        }
    }
}
