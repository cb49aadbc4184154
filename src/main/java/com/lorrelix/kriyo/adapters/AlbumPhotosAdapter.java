/*
 * Supplies a list or grid widget with one image cell per string in the given list, each string
 * being an image path loaded through AppController with a placeholder shown until it arrives.
 * getView inflates a cell only when no recycled view is passed in and keeps its ImageView in a tag
 * holder, so scrolling reuses cells and only the image is reset.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

public class AlbumPhotosAdapter extends BaseAdapter {
	private ArrayList<String> photosList;
	private Context context;

	public AlbumPhotosAdapter(Activity context, ArrayList<String> photosList) {
		this.context = context;
		this.photosList = photosList;
	}

	@Override
	public int getCount() {
		// The count follows the caller's list as it is now, since the adapter stores that list
		// itself, so changes to it must be followed by a notify.
		return photosList.size();
	}

	@Override
	public Object getItem(int position) {
		return photosList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new PhotoViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.album_photos_item_lay, parent, false);
			holder.albumImage = view.findViewById(R.id.galleryImage);

			view.setTag(holder);
		} else {
			// A recycled cell already carries its holder from setTag, so findViewById is not
			// repeated.
			holder = (PhotoViewHolder) convertView.getTag();
			view = convertView;
		}
		String imagePath = photosList.get(position);
		// This runs on every bind, fresh or recycled, so a reused cell never keeps the previous
		// row's picture.
		AppController.getInstance().setImage(imagePath, R.drawable.placeholder, holder.albumImage);
		return view;
	}

	public class PhotoViewHolder {
		private ImageView albumImage;
	}
}
