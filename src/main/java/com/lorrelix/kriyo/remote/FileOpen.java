package com.lorrelix.kriyo.remote;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrelix.kriyo.network.AppController;

import java.io.IOException;

/**
 * Opens a saved file in another app that views its type ("pdf", "image", "video", "audio").
 */
public class FileOpen {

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
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppController.getInstance().setToast("No app found to open this file");
        }
    }
}
