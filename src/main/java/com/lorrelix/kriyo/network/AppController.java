/*
 * Process-wide Application that other classes reach through the static getInstance. onCreate
 * records the instance and starts the transfer service. getRequestQueue builds a single Volley
 * queue on first use. The image helpers all go through load: it shows the placeholder at once and
 * tags the view with the URL. It swaps in the bitmap only if the tag still matches when the image
 * arrives, so a recycled view never shows an older request's image. Video frames follow the same
 * tag check from a background thread.
 */
package com.lorrelix.kriyo.network;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrelix.kriyo.services.VolleyService;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/** The application: the request queue, toasts, image loading and analytics events. */
public class AppController extends Application {

    /**
     * Set in onCreate. Until the Application has been created, getInstance returns null.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Starts the S3 TransferService as soon as the process starts, before any screen uses it.
        startService(new Intent(this, TransferService.class));
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Builds the queue once, with a disk cache in a "volley" folder under getCacheDir and a
     * HurlStack network, then starts its dispatch threads. Later calls return that same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public void setToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Spaces become underscores, because Firebase event names accept only letters, digits and
     * underscores: "Open Note" is logged as Open_Note.
     */
    public void trackEvent(String event) {
        FirebaseAnalytics.getInstance(this).logEvent(event.replace(" ", "_"), null);
    }

    public void setImage(String url, int placeholder, ImageView imageView) {
        // Width and height of 0 make Volley decode the image at full size.
        load(url, placeholder, imageView, 0, 0, false);
    }

    public void setImageCircle(String url, int placeholder, ImageView imageView, int width, int height) {
        load(url, placeholder, imageView, width, height, true);
    }

    public void setImageThumNailSquare(String url, int placeholder, ImageView imageView, int width, int height) {
        // The scale type is set before loading, so the placeholder is cropped the same way as the
        // image.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        load(url, placeholder, imageView, width, height, false);
    }

    /** Shows a frame of the video, or the placeholder, with the play icon over it. */
    public void setVideoThumNailSquare(String videoUrl, int placeholder, ImageView imageView, int width, int height, ImageView playIcon) {
        imageView.setImageResource(placeholder);
        // The tag is set first; the background thread checks it before showing its frame.
        imageView.setTag(videoUrl);
        if (playIcon != null) playIcon.setVisibility(View.VISIBLE);
        // A null or empty URL leaves the placeholder and the visible play icon.
        if (videoUrl == null || videoUrl.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        // Reading a frame opens the video stream, so it runs off the main thread. The result is
        // posted back to the main looper, because views may only be touched there.
        new Thread(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(VolleyService.resolve(videoUrl), new HashMap<>());
                frame = retriever.getFrameAtTime();
            } catch (RuntimeException ignored) {
            } finally {
                // Release runs in finally, even after a failed read. Its own exceptions are
                // swallowed, so they cannot escape the thread.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            Bitmap shown = frame;
            if (shown != null) main.post(() -> {
                // The frame is shown only if the view still carries this URL; a view since rebound
                // to another video keeps its own.
                if (videoUrl.equals(imageView.getTag())) imageView.setImageBitmap(shown);
            });
        }).start();
    }

    /** Loads an http(s) URL, a file path or a content URI into the view, with the placeholder until then or on failure. */
    private void load(String url, int placeholder, ImageView imageView, int width, int height, boolean circle) {
        imageView.setImageResource(placeholder);
        imageView.setTag(url);
        // The literal text "null" counts as no URL as well, so the placeholder stays.
        if (url == null || url.isEmpty() || url.equals("null")) return;
        // http and https URLs go through Volley. Any other string is decoded right here, on the
        // calling thread.
        if (url.startsWith("http")) {
            // The error listener is empty, so a failed request leaves the placeholder. The tag
            // check drops a bitmap that arrives after the view was rebound.
            ImageRequest request = new ImageRequest(VolleyService.resolve(url), bitmap -> {
                if (url.equals(imageView.getTag())) show(bitmap, imageView, circle);
            }, width, height, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, error -> {
            });
            // The request is tagged with its view, so queue.cancelAll(imageView) can drop it.
            request.setTag(imageView);
            getRequestQueue().add(request);
            return;
        }
        Bitmap bitmap = null;
        try {
            // content: and file: URIs are opened through the ContentResolver. Any other string is
            // taken as a plain file path.
            if (url.startsWith("content:") || url.startsWith("file:")) {
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(url))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(url);
            }
        } catch (Exception ignored) {
        }
        if (bitmap != null) {
            // When both sizes are positive, a local image is scaled to exactly width by height, so
            // its aspect ratio is not kept. 0 keeps the decoded size.
            if (width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            show(bitmap, imageView, circle);
        }
    }

    private void show(Bitmap bitmap, ImageView imageView, boolean circle) {
        if (circle) {
            // A circular RoundedBitmapDrawable clips the bitmap to a circle inside the view.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
