/*
 * Shows attachment images in a RecyclerView in one of two modes, fixed by whether a delete
 * listener is supplied. With a listener, each item shows a delete icon that reports its
 * attachment. Without one, the icon is hidden and tapping any item opens ImageExtractFragment
 * through the hosting MainActivity with all the images. In that mode the context must be a
 * MainActivity.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.activities.MainActivity;
import com.lorrelix.kriyo.fragments.ImageExtractFragment;
import com.lorrelix.kriyo.interfaces.AttachmentsDeleteListener;
import com.lorrelix.kriyo.models.AttachModel;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

public class NewSelectPhotosDisplayAdapter extends RecyclerView.Adapter<NewSelectPhotosDisplayAdapter.ViewHolder>{

    private Activity context;
    private ArrayList<AttachModel> attachList;

    /**
     * Null selects the read-only viewer mode. Because this never changes after construction, every
     * holder goes through the same branch in onBindViewHolder, so neither branch needs to undo the
     * listener the other one sets.
     */
    private AttachmentsDeleteListener mListener;

    public NewSelectPhotosDisplayAdapter(Activity context, ArrayList<AttachModel> attachList, AttachmentsDeleteListener mListener) {
        this.context = context;
        this.attachList = attachList;
        this.mListener = mListener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.new_photos_display_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final AttachModel attachModel = attachList.get(position);

        // Loads the image at its stored path with the placeholder drawable, without the fixed
        // thumbnail size that NewPhotosDisplayAdapter requests.
        AppController.getInstance().setImage(attachModel.getPath(), R.drawable.placeholder, holder.image);


        // without a delete listener the list is read-only and opens the full-screen viewer
        if(mListener == null){
            holder.deleteIcon.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToDisplayImages();

                }
            });
        }else{
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the model captured for this bind, so the listener gets the attachment
                    // shown at that moment.
                    mListener.onDelete(attachModel);
                }
            });
        }
    }

    /**
     * Opens the viewer on the whole list, whichever item was tapped. One attachment is sent as the
     * "image" path string. Otherwise every path is collected in list order under "images", so 3
     * attachments send a list of 3 paths. Clicks only come from bound items, so the list is never
     * empty here.
     */
    private void goToDisplayImages(){
        if(attachList.size() == 1){
            ImageExtractFragment imageFullFragment = new ImageExtractFragment();
            Bundle bundle = new Bundle();
            bundle.putString("image", attachList.get(0).getPath());
            imageFullFragment.setArguments(bundle);
            ((MainActivity)context).replaceFragment(imageFullFragment);
        }else{
            ArrayList<String> imagesList = new ArrayList<>();
            for(AttachModel model : attachList){
                imagesList.add(model.getPath());
            }
            ImageExtractFragment imageFullFragment = new ImageExtractFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("images", imagesList);
            imageFullFragment.setArguments(bundle);
            ((MainActivity)context).replaceFragment(imageFullFragment);
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the list, so the caller has to notify this adapter after changing the
        // list.
        return attachList.size();
    }


    /**
     * Looks up the image and the delete icon once per inflated item; binding only sets their
     * content and visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView image;
        private ImageView deleteIcon;


        public ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image_view);
            deleteIcon = itemView.findViewById(R.id.delete_icon);

        }
    }
}
