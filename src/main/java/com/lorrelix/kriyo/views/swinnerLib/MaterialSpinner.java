/*
 * Shows the chosen item's name as its own text; a tap opens a new modal list popup anchored to it.
 * The items are an untyped list whose meaning depends on the mode given with them. In mode 2 each
 * item is cast to ActivitiesModel for its name and icon; in any other mode its String.valueOf text
 * is shown. Choosing a row updates the text and icon and reports the row's position, id and name
 * to the listener.
 */
package com.lorrelix.kriyo.views.swinnerLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.ActivitiesModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner drawn as a text view: it shows the chosen item, and a tap drops down the list of items.
 * setItems takes a mode: 1 for a list of strings, 2 for a list of ActivitiesModel, shown with their
 * icons. Either way the listener is handed the chosen item's name.
 */
public class MaterialSpinner extends AppCompatTextView {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(MaterialSpinner view, int position, long id, T item);
    }

    private List<?> items = new ArrayList<>();
    private int mode = 1;
    private OnItemSelectedListener onItemSelectedListener;
    private ListPopupWindow popupWindow;

    public MaterialSpinner(Context context) {
        super(context);
        init();
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(v -> showDropDown());
    }

    /** Shows the first item as chosen. */
    public void setItems(List<?> items, int mode) {
        // The caller's list is kept as is, not copied, so later changes to it show in the next
        // drop-down.
        this.items = items;
        this.mode = mode;
        // An empty list leaves the previous text and icon in place.
        if (!items.isEmpty()) {
            show(0);
        }
    }

    public List<?> getItems() {
        return items;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private String nameOf(int position) {
        Object item = items.get(position);
        // In mode 2 an item that is not an ActivitiesModel throws ClassCastException.
        return mode == 2 ? ((ActivitiesModel) item).getName() : String.valueOf(item);
    }

    private void show(int position) {
        setText(nameOf(position));
        // An icon resource of 0 means no start drawable; the end drawable is always the down
        // arrow.
        int icon = mode == 2 ? ((ActivitiesModel) items.get(position)).getImage() : 0;
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, android.R.drawable.arrow_down_float, 0);
    }

    @SuppressWarnings("unchecked")
    private void showDropDown() {
        // An empty list opens no popup.
        if (items.isEmpty()) {
            return;
        }
        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAnchorView(this);
        popupWindow.setModal(true);
        popupWindow.setAdapter(new ItemsAdapter());
        // The listener gets nameOf(position), a String, not the item object.
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            show(position);
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(this, position, id, nameOf(position));
            }
        });
        popupWindow.show();
    }

    private class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the id the listener gets always equals its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The icon's visibility is set on every
            // call because a reused row keeps its old state.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item_lay, parent, false);
            ImageView icon = view.findViewById(R.id.spinner_icon);
            if (mode == 2) {
                icon.setImageResource(((ActivitiesModel) items.get(position)).getImage());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.spinner_text)).setText(nameOf(position));
            return view;
        }
    }
}
