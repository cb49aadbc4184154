package com.lorrelix.kriyo.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.remote.FileOpen;
import com.lorrelix.kriyo.services.VolleyService;
import com.lorrelix.kriyo.utils.FileUtils;
import com.lorrelix.kriyo.utils.MyProgressDialog;
import com.lorrelix.kriyo.utils.PermissionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists non-image attachments (PDFs, audio, other files) by name. With a delete listener each row
 * shows a delete icon that hands the attachment back; without one the list is read-only. Tapping
 * a row opens the file in another app: a remote file is first downloaded to
 * Download/LittleBees/LittleBeesDocuments.
 */
public class NewSelectedPdfDisplayAdapter extends RecyclerView.Adapter<NewSelectedPdfDisplayAdapter.MyViewHolder> {

    private static final String FILE_PROVIDER = "com.lorrelix.littlebees.fileprovider";
    private static final int STORAGE_REQUEST = 181;

    private Activity context;
    private ArrayList<AttachModel> attachList;
    private AttachmentsDeleteListener mListener;

    public NewSelectedPdfDisplayAdapter(Activity context, ArrayList<AttachModel> attachList, AttachmentsDeleteListener mListener) {
        this.context = context;
        this.attachList = attachList;
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_select_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final AttachModel attachModel = attachList.get(position);
        holder.pdfText.setText(getDisplayName(attachModel.getPath()));
        if ("audio".equals(attachModel.getType())) {
            holder.icon.setImageResource(android.R.drawable.ic_media_play);
        } else {
            holder.icon.setImageResource(android.R.drawable.ic_menu_agenda);
        }
        if (mListener == null) {
            holder.delete.setVisibility(View.GONE);
            holder.delete.setOnClickListener(null);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDelete(attachModel);
                }
            });
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment(attachModel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return attachList == null ? 0 : attachList.size();
    }

    /**
     * Uploaded files are stored under keys "and_<id>CHECK<name>", so a remote name is the text
     * after "CHECK"; a local file shows its own name.
     */
    private String getDisplayName(String path) {
        if (path == null) {
            return "";
        }
        String name;
        if (path.startsWith("http")) {
            name = path.contains("CHECK") ? path.substring(path.indexOf("CHECK") + "CHECK".length())
                    : Uri.parse(path).getLastPathSegment();
        } else {
            name = FileUtils.getFileName(Uri.parse(path), context);
        }
        return name == null ? "" : Uri.decode(name);
    }

    private void openAttachment(final AttachModel attachModel) {
        String path = attachModel.getPath();
        if (path == null || context == null) {
            return;
        }
        try {
            if (path.startsWith("http")) {
                // Below Android 10 the file goes to the public Downloads folder, which needs the
                // storage permission from Android 6 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] storagePermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ((MainActivity) context).requestPermissions(context, storagePermission, STORAGE_REQUEST, new PermissionListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            if (requestCode == STORAGE_REQUEST) {
                                download(attachModel);
                            }
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                        }
                    });
                } else {
                    download(attachModel);
                }
            } else {
                Uri uri = Uri.parse(path);
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    File file = new File(uri.getScheme() == null ? path : uri.getPath());
                    uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
                }
                FileOpen.open(context, uri, FileOpen.mimeType(attachModel.getType()));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            AppController.getInstance().setToast("Unable to open this file");
        }
    }

    private void download(final AttachModel attachModel) {
        MyProgressDialog.show(context, R.string.downlod_msg);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] mimeHolder = {FileOpen.mimeType(attachModel.getType())};
                Uri saved = null;
                try {
                    saved = save(attachModel.getPath(), mimeHolder);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final Uri result = saved;
                final String mimeType = mimeHolder[0];
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.dismiss();
                        if (context.isFinishing()) {
                            return;
                        }
                        if (result != null) {
                            FileOpen.open(context, result, mimeType);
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
     * attachment type gives none.
     */
    private Uri save(String url, String[] mimeHolder) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(VolleyService.resolve(url)).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            if (mimeHolder[0].endsWith("*")) {
                String contentType = connection.getContentType();
                mimeHolder[0] = contentType != null ? contentType.split(";")[0].trim() : "application/octet-stream";
            }
            String name = getDisplayName(url);
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            String fileName = base + "_" + System.currentTimeMillis() + ext;
            Uri uri;
            OutputStream out;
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
                dir.mkdirs();
                File file = new File(dir, fileName);
                out = new FileOutputStream(file);
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
            }
            if (out == null) {
                throw new IOException("No stream for " + uri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream target = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    target.write(buffer, 0, count);
                }
            }
            return uri;
        } finally {
            connection.disconnect();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView pdfText;
        private ImageView icon;
        private ImageView delete;

        public MyViewHolder(View itemView) {
            super(itemView);
            pdfText = itemView.findViewById(R.id.pdftext);
            icon = itemView.findViewById(R.id.pdfimage);
            delete = itemView.findViewById(R.id.delete_pdf);
        }
    }
}
