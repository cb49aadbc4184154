/*
 * Turns an attachment into something the user can view. download asks for storage permission where
 * the Android version needs it. fetch runs the transfer on a worker thread behind a progress
 * dialog. save streams the body into the shared Downloads folder and returns a URI other apps can
 * read, and open hands that URI to a viewer through ACTION_VIEW. The MIME type travels in a
 * one-element array, so save can replace a wildcard type with the server's Content-Type.
 */
package com.lorrelix.kriyo.remote;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Opens a saved file in another app that views its type ("pdf", "image", "video", "audio"), and
 * downloads a remote one to Download/LittleBees/LittleBeesDocuments first.
 */
public class FileOpen {

    /**
     * Authority passed to FileProvider.getUriForFile. It must match a provider authority declared
     * in the manifest, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER = "com.lorrelix.littlebees.fileprovider";
    /**
     * Request code for the storage permission; onGranted ignores any other code.
     */
    private static final int STORAGE_REQUEST = 181;

    /**
     * type is an attachment type word, which mimeType maps to a MIME type.
     */
    public static void openFile(Context context, Uri uri, String type) throws IOException {
        open(context, uri, mimeType(type));
    }

    /** The MIME type, or type pattern, of an attachment type. */
    public static String mimeType(String type) {
        if ("pdf".equals(type)) {
            return "application/pdf";
        } else if ("image".equals(type)) {
            return "image/*";
        } else if ("video".equals(type)) {
            return "video/*";
        } else if ("audio".equals(type)) {
            return "audio/*";
        }
        return "*/*";
    }

    /** Hands the file to an app that views this MIME type, or says that there is none. */
    public static void open(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Grants the viewer read access to this URI. Without it, a FileProvider URI cannot be read
        // by the other app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppController.getInstance().setToast("No app found to open this file");
        }
    }

    /**
     * Downloads url, with the session token in the request's header when one is given (never in
     * the URL), and opens the saved file. Below Android 10 the file goes to the public Downloads
     * folder, which needs the storage permission from Android 6 on.
     */
    public static void download(final Activity context, final String url, final String name, final String token, final String mimeType) {
        // Only Android 6 to 9 ask at run time: before 6 permissions are granted at install, and
        // from 10 on the file goes through MediaStore, which needs no permission for the app's own
        // downloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] storagePermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ((MainActivity) context).requestPermissions(context, storagePermission, STORAGE_REQUEST, new PermissionListener() {
                @Override
                public void onGranted(int requestCode) {
                    if (requestCode == STORAGE_REQUEST) {
                        fetch(context, url, name, token, mimeType);
                    }
                }

                // On denial nothing is downloaded and no message is shown.
                @Override
                public void onDenied(List<String> deniedPermissions) {
                }
            });
        } else {
            fetch(context, url, name, token, mimeType);
        }
    }

    private static void fetch(final Activity context, final String url, final String name, final String token, final String type) {
        // The dialog is shown on the calling thread, so download must be called from the main
        // thread.
        MyProgressDialog.show(context, R.string.downlod_msg);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array, so save can hand back the server's type from the worker
                // thread.
                String[] mimeHolder = {type};
                Uri saved = null;
                try {
                    saved = save(context, url, name, token, mimeHolder);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final Uri result = saved;
                final String mimeType = mimeHolder[0];
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the finishing check, so it never outlives
                        // the download.
                        MyProgressDialog.dismiss();
                        // If the activity is closing, neither the viewer nor the toast is shown.
                        if (context.isFinishing()) {
                            return;
                        }
                        if (result != null) {
                            open(context, result, mimeType);
                        } else {
                            AppController.getInstance().setToast("Sorry, some problem occurred while downloading this file");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads url into Download/LittleBees/LittleBeesDocuments as "<name>_<millis>.<ext>" and
     * returns a URI another app may read. mimeHolder[0] is replaced by the server's type when the
     * type asked for is a pattern.
     */
    private static Uri save(Context context, String url, String name, String token, String[] mimeHolder) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(VolleyService.resolve(url)).openConnection();
        try {
            // The token goes in the header named by VolleyService.TOKEN_HEADER. Without a token
            // the request carries no such header.
            if (token != null) {
                connection.setRequestProperty(VolleyService.TOKEN_HEADER, token);
            }
            // getResponseCode sends the request. Any status outside 200 to 299 becomes an
            // IOException, so an error page is never saved as the file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            if (mimeHolder[0].endsWith("*")) {
                String contentType = connection.getContentType();
                mimeHolder[0] = contentType != null ? contentType.split(";")[0].trim() : "application/octet-stream";
            }
            // Example: "report.v2.pdf" splits at the last dot into "report.v2" and ".pdf" and is
            // saved as "report.v2_<millis>.pdf". A name without a dot gets no extension. A null
            // name throws here, which fetch reports as a failed download.
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            String fileName = base + "_" + System.currentTimeMillis() + ext;
            Uri uri;
            OutputStream out;
            // From Android 10 on, a row is inserted into MediaStore Downloads with the relative
            // folder, and the bytes are written through the resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeHolder[0]);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "LittleBees" + File.separator + "LittleBeesDocuments");
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                out = resolver.openOutputStream(uri);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "LittleBees" + File.separator + "LittleBeesDocuments");
                // Creates the folder chain if it is missing. If the folder still cannot exist,
                // FileOutputStream throws and the download fails.
                dir.mkdirs();
                File file = new File(dir, fileName);
                out = new FileOutputStream(file);
                // Another app is given a FileProvider content URI, because handing out a file: URI
                // is refused from Android 7 on.
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
            }
            // openOutputStream may return null, and this turns that into a failed download.
            if (out == null) {
                throw new IOException("No stream for " + uri);
            }
            // try-with-resources closes both streams even when the copy fails. The body is copied
            // in 8 KB chunks until read returns -1.
            try (InputStream in = connection.getInputStream(); OutputStream target = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    target.write(buffer, 0, count);
                }
            }
            return uri;
        } finally {
            // Disconnects in every case, including after a failed status or a failed write.
            connection.disconnect();
        }
    }
}
