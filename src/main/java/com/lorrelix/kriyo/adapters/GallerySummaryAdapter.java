/*
 * Backs an AdapterView of albums using the convertView pattern. getView inflates a cell only when
 * no recycled view is offered, caches its image and text views in an AlbumViewHolder stored as the
 * view's tag, and then fills the title and cover from the GallerySummaryModel at that position.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.models.GallerySummaryModel;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

/**
 * Grid adapter showing each album's cover and title. The list is kept by reference, so callers'
 * changes appear after notifyDataSetChanged.
 */
public class GallerySummaryAdapter extends BaseAdapter {
	private ArrayList<GallerySummaryModel> albumsList;
	private Context context;

	public GallerySummaryAdapter(Activity context, ArrayList<GallerySummaryModel> albumsList) {
		this.context = context;
		this.albumsList = albumsList;
	}

	@Override
	public int getCount() {
		return albumsList.size();
	}

	@Override
	public Object getItem(int position) {
		return albumsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an album's id changes when the list is reordered or
		// shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new AlbumViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.gallery_summary_item_lay, parent, false);
			holder.albumCover = view.findViewById(R.id.albumCover);
			holder.albumTitle = view.findViewById(R.id.albumTitle);

			// The tag is how a recycled view gives back its holder in the else branch.
			view.setTag(holder);
		} else {
			// Any convertView passed in was made by this method, so its tag is an AlbumViewHolder.
			holder = (AlbumViewHolder) convertView.getTag();
			view = convertView;
		}
		GallerySummaryModel model = albumsList.get(position);
		holder.albumTitle.setText(model.getFolderTitle());
		// The cover is set on every call, recycled or not, so a reused cell is given this album's
		// image and does not keep the previous one.
		AppController.getInstance().setImage(model.getCoverPic(), R.drawable.placeholder, holder.albumCover);
		return view;
	}

	public class AlbumViewHolder {
		private ImageView albumCover;
		private TextView albumTitle;
	}
}
