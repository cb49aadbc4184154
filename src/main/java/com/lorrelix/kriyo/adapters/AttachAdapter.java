/*
 * Shows note attachments as image tiles in a RecyclerView, each with a delete button that removes
 * the item from the list it was given. The view type depends only on how many attachments there
 * are: exactly one uses a large single-photo layout, and more use the smaller tile layout, with
 * onCreateViewHolder picking the matching holder class. onBindViewHolder loads each attachment's
 * path through AppController and wires the delete button for whichever holder it received.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.PreviousNoteModel;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.views.RoundRectCornerImageView;

import java.util.ArrayList;

public class AttachAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<PreviousNoteModel.Attachments> attach_list;
    Context context;
    String path;
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    public static int SINGLE_IMAGE=0,MULT_IMAGES=1;

    public AttachAdapter(Context context, ArrayList<PreviousNoteModel.Attachments> attach_list) {
        this.context = context;
        this.attach_list = attach_list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder=null;
        // Any type other than MULT_IMAGES, including SINGLE_IMAGE, gets the single-photo layout.
        if(viewType==MULT_IMAGES){
             View view = inflater.inflate(R.layout.attach_image_item, parent, false);
             holder = new ImageViewHolder(view);
        }else {
             View view = inflater.inflate(R.layout.attach_image_single_photo, parent, false);
             holder = new SingleImageViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stored in a field shared by all rows, but it is read again within this same call, so
        // each load uses the current row's path.
        path=attach_list.get(position).getPath();
        if(holder instanceof ImageViewHolder) {
            AppController.getInstance().setImage(path, R.drawable.placeholder, ((ImageViewHolder) holder).attachImage);
            ((ImageViewHolder) holder).delete.setVisibility(View.VISIBLE);
            ((ImageViewHolder) holder).delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the item from the caller's own list, because the adapter holds that
                    // list and not a separate one.
                    attach_list.remove(position);
                    // A full refresh is used because every row's view type can change. With two
                    // attachments, deleting one leaves one, so the remaining row must be recreated
                    // with the single-photo layout. Rebinding also gives each delete listener its
                    // new position.
                    notifyDataSetChanged();
                }
            });
        }else if(holder instanceof SingleImageViewHolder){
            AppController.getInstance().setImage(path, R.drawable.placeholder, ((SingleImageViewHolder) holder).attachImage);
            ((SingleImageViewHolder) holder).delete.setVisibility(View.VISIBLE);
            ((SingleImageViewHolder) holder).delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attach_list.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return attach_list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type: a size of 1 gives SINGLE_IMAGE, and a size of 3 gives
        // MULT_IMAGES for all three rows.
        if(attach_list.size()==1){
            return SINGLE_IMAGE;
        }else {
            return MULT_IMAGES;
        }

    }

    /**
     * Holder for the tile layout, with a rounded-corner image and its own delete icon id.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {

        RoundRectCornerImageView attachImage;
        ImageView delete;

        public ImageViewHolder(View itemView) {
            super(itemView);
            attachImage=itemView.findViewById(R.id.attach_image);
            delete=itemView.findViewById(R.id.delete_image);

        }
    }

    /**
     * Holder for the single-photo layout, whose image and delete ids differ from those of the tile
     * layout.
     */
    public class SingleImageViewHolder extends RecyclerView.ViewHolder {

        ImageView attachImage;
        ImageView delete;

        public SingleImageViewHolder(View itemView) {
            super(itemView);
            attachImage=itemView.findViewById(R.id.photo_single);
            delete=itemView.findViewById(R.id.delete);
        }
    }

}
