/*
 * Displays image attachments read-only in a RecyclerView, using the same two layouts and
 * size-based view types as the editing adapter, but with the delete icon hidden in each holder's
 * constructor. Tapping a row builds an ImageExtractFragment whose arguments carry either the one
 * image path or the whole list. It then asks the hosting MainActivity to swap that fragment in, so
 * the context passed in must be a MainActivity.
 */
package com.lorrelix.kriyo.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.network.AppController;
import com.lorrelix.kriyo.views.RoundRectCornerImageView;

import java.util.ArrayList;

public class AttachDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<String> attach_list;
    Context context;
    String path;
    public static int SINGLE_IMAGE=0,MULT_IMAGES=1;

    public AttachDisplayAdapter(Context context, ArrayList<String> attach_list) {
        this.context = context;
        this.attach_list = attach_list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder=null;
        // The layout follows getItemViewType: one attachment gets the single-photo layout, and two
        // or more get tiles.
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
        path=attach_list.get(position);
        if(holder instanceof ImageViewHolder) {
            AppController.getInstance().setImage(path, R.drawable.placeholder, ((ImageViewHolder) holder).attachImage);
            ((ImageViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   setImageClick(path,0);
                }
            });
        }else if(holder instanceof SingleImageViewHolder){
            AppController.getInstance().setImage(path, R.drawable.placeholder, ((SingleImageViewHolder) holder).attachImage);
            ((SingleImageViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setImageClick(path,1);
                }
            });
        }
    }

    /**
     * A sing_or_mult of 1 stores one path under "image"; any other value stores the full list
     * under "images". Both branches then add the "chiledName" entry before the fragment gets its
     * arguments.
     */
    private void setImageClick(String path, int sing_or_mult) {
        ImageExtractFragment fragment = new ImageExtractFragment();
        Bundle bundle =new Bundle();
        if(sing_or_mult==1){
            bundle.putString("image",path);
        }else {
            bundle.putStringArrayList("images",attach_list);
        }
        bundle.putString("chiledName","chiledName");
        fragment.setArguments(bundle);
        ((MainActivity) context).replaceFragment(fragment);
    }

    @Override
    public int getItemCount() {
        return attach_list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This depends on size only: a list of one returns SINGLE_IMAGE for position 0, and a list
        // of two returns MULT_IMAGES for both rows.
        if(attach_list.size()==1){
            return SINGLE_IMAGE;
        }else {
            return MULT_IMAGES;
        }

    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        RoundRectCornerImageView attachImage;
        ImageView delete;

        public ImageViewHolder(View itemView) {
            super(itemView);
            attachImage=itemView.findViewById(R.id.attach_image);
            delete=itemView.findViewById(R.id.delete_image);
            // Hidden once at creation, and binding never shows it again, so it stays hidden
            // through recycling.
            delete.setVisibility(View.GONE);

        }
    }

    public class SingleImageViewHolder extends RecyclerView.ViewHolder {

        RoundRectCornerImageView attachImage;
        ImageView delete;

        public SingleImageViewHolder(View itemView) {
            super(itemView);
            attachImage=itemView.findViewById(R.id.photo_single);
            delete=itemView.findViewById(R.id.delete);
            delete.setVisibility(View.GONE);
        }
    }

}
