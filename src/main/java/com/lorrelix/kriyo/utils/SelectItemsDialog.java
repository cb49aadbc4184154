package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.adapters.SelectItemsDialogAdapter;

import java.util.ArrayList;

/**
 * A dialog listing options to pick one from. Tapping an option closes the dialog and hands the
 * option's string to SelectTag. The title is set with setTitle after show.
 */
public class SelectItemsDialog extends Dialog {

    private TextView txTitle;

    public interface SelectTag {
        void setTag(Object tag);
    }

    /**
     * tag names the kind of options, as SelectItemsDialogAdapter shows them.
     */
    public SelectItemsDialog(Activity activity, final ArrayList<String> items, String tag, final SelectTag selectTag) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_items_dialog_lay);
        setCanceledOnTouchOutside(true);
        txTitle = findViewById(R.id.select_items_title);
        final RecyclerView itemsView = findViewById(R.id.select_items_view);
        itemsView.setLayoutManager(new LinearLayoutManager(activity));
        itemsView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        itemsView.setAdapter(new SelectItemsDialogAdapter(activity, items, tag));
        itemsView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = itemsView.getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION) {
                            dismiss();
                            selectTag.setTag(items.get(position));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        if (txTitle != null) {
            txTitle.setText(title);
            txTitle.setVisibility(View.VISIBLE);
        }
    }
}
