/*
 * Binds one thumbnail per image string, loading each through AppController. The adapter only
 * records which index is marked and reports taps through OnItemClickListener. A tap does not move
 * the mark by itself: the owner of the listener calls itemSelected to do that.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.network.AppController;

import java.util.List;

/** The thumbnail strip under the full-screen images: the selected one is framed, a tap reports its index. */
public class ImageShowAdapter extends RecyclerView.Adapter<ImageShowAdapter.MyViewHolder> {
    private Activity context;
    private List<String> images;
    private OnItemClickListener listener;
    /**
     * Starts at 0, so the first thumbnail is marked until itemSelected is called.
     */
    private int selected = 0;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public ImageShowAdapter(Activity context, List<String> images, OnItemClickListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    /** Marks the thumbnail at this index as the one shown; the caller refreshes the list. */
    public void itemSelected(int position) {
        // Nothing is notified here, so rows keep their old state until they are rebound.
        selected = position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_show_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        AppController.getInstance().setImageThumNailSquare(images.get(position), R.drawable.placeholder, holder.image, 75, 75);
        // Set on every bind, to true or false, because a recycled row would otherwise keep the
        // mark of an earlier position.
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so the
                // index stays right after items are inserted or removed without a full rebind.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.thumb_image);
        }
    }
}
