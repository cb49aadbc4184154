package com.lorrelix.kriyo.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files picked, captured or recorded on the device. A "uri" here is a string that may be a
 * content:// or file:// URI or a plain file path.
 */
public class FileUtils {

    private static final int MAX_IMAGE_SIDE = 1280;

    private Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * The name to show for a file: the provider's display name for a content URI, otherwise the
     * last path segment.
     */
    public static String getFileName(Uri uri, Context context) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result != null ? result : uri.toString();
    }

    /**
     * Copies the file behind uri into the app's cache under its own name, so it can be uploaded
     * as a File. Returns null when it cannot be read.
     */
    public static File getTempFile(Context context, String uri) {
        if (context == null || uri == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), getFileName(Uri.parse(uri), context).replace("/", "_"));
        try (InputStream in = openStream(context, uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A file path for uri: the path itself for plain paths and file:// URIs; for a content URI the
     * media store's path, or else a copy in the cache. Returns null when it cannot be read.
     */
    public String getRealPathFromURI(String uri) {
        if (uri == null) {
            return null;
        }
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null) {
            return uri;
        }
        if ("file".equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(parsed, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File copy = getTempFile(context, uri);
        return copy != null ? copy.getAbsolutePath() : null;
    }

    public String getAudioRealPathFromURI(String uri) {
        return getRealPathFromURI(uri);
    }

    /**
     * Writes a JPEG copy of the image, at most 1280 px on its longer side, into the cache and
     * returns its path, or null when the image cannot be decoded.
     */
    public String compressImage(String imageUri) {
        if (imageUri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = openStream(context, imageUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= MAX_IMAGE_SIDE || bounds.outHeight / (sample * 2) >= MAX_IMAGE_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = openStream(context, imageUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > MAX_IMAGE_SIDE) {
                float ratio = (float) MAX_IMAGE_SIDE / longer;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                        Math.round(bitmap.getHeight() * ratio), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            String name = getFileName(Uri.parse(imageUri), context).replace("/", "_");
            if (name.contains(".")) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            File file = new File(context.getCacheDir(), name + "_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            bitmap.recycle();
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes a file the app wrote and drops it from the media store.
     */
    public void deleteImage(File file, Context context) {
        if (file != null && file.exists() && file.delete()) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    private static InputStream openStream(Context context, String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null) {
            return new FileInputStream(uri);
        }
        if ("file".equals(parsed.getScheme())) {
            return new FileInputStream(parsed.getPath());
        }
        return context.getContentResolver().openInputStream(parsed);
    }
}
