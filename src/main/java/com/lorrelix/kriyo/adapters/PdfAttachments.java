/*
 * Binds a caller-owned list of PDF path strings to pdf_select_layout rows, each showing a decoded
 * file name. Taps are reported through the OnItemClickListener given at construction. The holder
 * hides each row's delete control, so this list only displays and selects.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.List;

/**
 * Lists PDF paths by file name (the text after "CHECK" in an uploaded path); a tap hands the
 * position back.
 */
public class PdfAttachments extends RecyclerView.Adapter<PdfAttachments.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Activity context;
    private List<String> pdfPaths;
    private OnItemClickListener onItemClickListener;

    public PdfAttachments(Activity context, List<String> pdfPaths, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.pdfPaths = pdfPaths;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.pdf_select_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String path = pdfPaths.get(position);
        // For "uploads/xCHECKReport%20One.pdf", the text after the last "CHECK" is
        // "Report%20One.pdf", which Uri.decode turns into "Report One.pdf". Paths without the
        // marker fall back to the last segment of the parsed Uri.
        String name = path.contains("CHECK") ? path.substring(path.lastIndexOf("CHECK") + "CHECK".length()) : Uri.parse(path).getLastPathSegment();
        holder.pdfText.setText(Uri.decode(name));
        // getAdapterPosition is read at tap time, so the listener gets the row's current position
        // rather than the one it was bound with; RecyclerView returns NO_POSITION (-1) while that
        // position is not known.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return pdfPaths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView pdfText;

        ViewHolder(View itemView) {
            super(itemView);
            pdfText = itemView.findViewById(R.id.pdftext);
            itemView.findViewById(R.id.delete_pdf).setVisibility(View.GONE);
        }
    }
}
