/*
 * Builds its whole content in the constructor rather than onCreate, so its views exist as soon as
 * the dialog is made. An inline adapter shows the given list of tags, one row each. A tap on a row
 * dismisses the dialog, then hands that row's text to SelectTag.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;

import java.util.ArrayList;

/**
 * A titled list of options to pick one from. Tapping an option closes the dialog and hands the
 * option's text to SelectTag. The title is set with setTitle after show.
 */
public class FeeTagSelectDialog extends Dialog {

    /**
     * Looked up in the constructor, so setTitle works any time after construction.
     */
    private TextView txTitle;

    public interface SelectTag {
        void setTag(String tag);
    }

    public FeeTagSelectDialog(Activity activity, SelectTag selectTag, ArrayList<String> tags) {
        // The one-argument form lets Back or a tap outside close the dialog without a choice.
        this(activity, selectTag, tags, true);
    }

    /** cancelable: whether a tap outside or Back closes the dialog without a choice. */
    public FeeTagSelectDialog(Activity activity, final SelectTag selectTag, final ArrayList<String> tags, boolean cancelable) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feetag_dialog);
        setCancelable(cancelable);
        // Both are set from the same flag, so a non-cancelable dialog can be left only by picking
        // a tag.
        setCanceledOnTouchOutside(cancelable);
        txTitle = findViewById(R.id.select_age_group);
        RecyclerView tagsView = findViewById(R.id.fee_tag);
        tagsView.setLayoutManager(new LinearLayoutManager(activity));
        tagsView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.feetag_item, parent, false);
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(itemView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.tag_text)).setText(tags.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // The position is read at tap time rather than captured at bind time, so
                        // the text matches the row as it now stands; the dialog is dismissed
                        // first.
                        selectTag.setTag(tags.get(holder.getAdapterPosition()));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tags.size();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Replaces Dialog's own title handling with the layout's text view, since the window is
        // shown without a title bar.
        txTitle.setText(title);
    }
}
