/*
 * Binds attachment rows that show a decoded file name, an icon chosen by type, and a delete
 * control that appears only when a delete listener was given. getDisplayName derives the name
 * either from a remote upload key or from a local Uri, and openAttachment reuses that name when it
 * downloads a remote file. Bare local paths and file: URIs are turned into content URIs through
 * FileProvider before they go to FileOpen, while other schemes pass through unchanged. An
 * IllegalArgumentException along the way ends in a toast.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.remote.FileOpen;
import com.lorrelix.kriyo.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists non-image attachments (PDFs, audio, other files) by name. With a delete listener each row
 * shows a delete icon that hands the attachment back; without one the list is read-only. Tapping
 * a row opens the file in another app: a remote file is first downloaded to
 * Download/LittleBees/LittleBeesDocuments.
 */
public class NewSelectedPdfDisplayAdapter extends RecyclerView.Adapter<NewSelectedPdfDisplayAdapter.MyViewHolder> {

    /**
     * Authority passed to FileProvider.getUriForFile; it must equal the authority of a
     * FileProvider declared for the app, or that call throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER = "com.lorrelix.littlebees.fileprovider";

    private Activity context;
    private ArrayList<AttachModel> attachList;
    /**
     * Null means the list is read-only, with no delete control on any row.
     */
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
        // Only the type "audio" gets the play icon; every other type, null included, gets the list
        // icon.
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
        // A null list counts as zero rows, so binding never runs for it.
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
        // Any path that starts with "http", https included, is treated as remote.
        if (path.startsWith("http")) {
            // For example, ".../and_12CHECKreport%20v1.pdf" gives "report%20v1.pdf", which is
            // decoded below to "report v1.pdf"; without "CHECK" the last URL segment is used.
            name = path.contains("CHECK") ? path.substring(path.indexOf("CHECK") + "CHECK".length())
                    : Uri.parse(path).getLastPathSegment();
        } else {
            // A local path is parsed as a Uri and its name is looked up through FileUtils with
            // this context.
            name = FileUtils.getFileName(Uri.parse(path), context);
        }
        // A null name shows as empty text; Uri.decode turns percent escapes such as %20 back into
        // characters.
        return name == null ? "" : Uri.decode(name);
    }

    private void openAttachment(final AttachModel attachModel) {
        String path = attachModel.getPath();
        // With no path or no context there is nothing to open, so the method returns without
        // feedback.
        if (path == null || context == null) {
            return;
        }
        try {
            if (path.startsWith("http")) {
                // A remote file is handed to FileOpen.download with the display name as its file
                // name and a MIME type derived from the attachment's type.
                FileOpen.download(context, path, getDisplayName(path), null, FileOpen.mimeType(attachModel.getType()));
            } else {
                Uri uri = Uri.parse(path);
                // A bare path or a file: URI is converted because sharing file: URIs with other
                // apps fails on Android 7 and later; content: and other schemes are used
                // unchanged.
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    // Without a scheme the string is already a path; with file: the path part of
                    // the URI is taken.
                    File file = new File(uri.getScheme() == null ? path : uri.getPath());
                    uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
                }
                FileOpen.open(context, uri, FileOpen.mimeType(attachModel.getType()));
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, such as the one getUriForFile throws for a
            // file outside the provider's configured paths; other exceptions propagate.
            e.printStackTrace();
            AppController.getInstance().setToast("Unable to open this file");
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
