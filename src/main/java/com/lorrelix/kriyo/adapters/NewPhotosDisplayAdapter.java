/*
 * Shows attachment thumbnails in an AdapterView, with a delete icon on each one that hands that
 * attachment to the supplied listener. Rows are recycled through convertView, with a ViewHolder
 * kept in the row's tag, so lookups happen only once per inflated row.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

public class NewPhotosDisplayAdapter extends BaseAdapter{

    private Activity context;
    /**
     * Positions index straight into this list as passed in, so the count and items follow any
     * changes the caller makes to it.
     */
    private ArrayList<AttachModel> attachList;

    /**
     * Called on every delete tap without a null check, so a null listener makes the tap throw.
     */
    private AttachmentsDeleteListener mListener;


    public NewPhotosDisplayAdapter(Activity context, ArrayList<AttachModel> attachList, AttachmentsDeleteListener listener) {
        this.context = context;
        this.attachList = attachList;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return attachList.size();
    }

    @Override
    public Object getItem(int position) {
        return attachList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an attachment if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row;

        ViewHolder viewHolder;

        // A fresh row is inflated and its holder stored as the tag only when there is no recycled
        // view. Otherwise the tag from the earlier inflation is reused.
        if(convertView == null){
            viewHolder = new ViewHolder();
            row = LayoutInflater.from(context).inflate(R.layout.new_photos_display_item, parent, false);
            viewHolder.img = row.findViewById(R.id.image_view);
            viewHolder.deleteIcon = row.findViewById(R.id.delete_icon);
            row.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        final AttachModel attachObj = attachList.get(position);

        // Loads a 75 by 75 square thumbnail, showing the placeholder drawable until the image is
        // available.
        AppController.getInstance().setImageThumNailSquare(attachObj.getPath(), R.drawable.placeholder, viewHolder.img, 75, 75);

        // The listener is replaced on every getView, so a recycled row always deletes the
        // attachment it currently shows, not the one it showed before.
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDelete(attachObj);
            }
        });


        return row;
    }


    public class ViewHolder{
        private ImageView img;
        private ImageView deleteIcon;
    }
}
