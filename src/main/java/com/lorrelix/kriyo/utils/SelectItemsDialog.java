/*
 * Builds a dialog with no window title that closes on an outside tap. Its vertical list shows the
 * items through SelectItemsDialogAdapter, with divider lines. RecyclerTouchListener turns a tap on
 * a row into its position; the dialog then closes and passes the item string at that position to
 * the SelectTag. The title view keeps the layout's state until setTitle fills it and shows it.
 */
package com.lorrelix.kriyo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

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
        // Must come before setContentView, because a window feature can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_items_dialog_lay);
        setCanceledOnTouchOutside(true);
        txTitle = findViewById(R.id.select_items_title);
        RecyclerView itemsView = findViewById(R.id.select_items_view);
        itemsView.setLayoutManager(new LinearLayoutManager(activity));
        itemsView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        itemsView.setAdapter(new SelectItemsDialogAdapter(activity, items, tag));
        itemsView.addOnItemTouchListener(new RecyclerTouchListener(activity, itemsView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A row being removed reports NO_POSITION, and a tap on it is ignored rather than
                // indexing the list with -1.
                if (position != RecyclerView.NO_POSITION) {
                    dismiss();
                    selectTag.setTag(items.get(position));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Without this check, a call made before the constructor has found the title view would
        // throw.
        if (txTitle != null) {
            txTitle.setText(title);
            // Only made visible here, so a dialog whose setTitle is never called keeps the
            // visibility the layout gives its title.
            txTitle.setVisibility(View.VISIBLE);
        }
    }
}
