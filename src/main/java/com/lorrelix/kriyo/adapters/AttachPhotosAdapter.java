/*
 * Fills a grid of at most four thumbnails from a list of attachment image paths, loading each as a
 * 75 by 75 square thumbnail. When there are more than four, the fourth tile gets a mask and a "+
 * N" label counting the rest. Cells are recycled through a tag holder, so getView resets the mask
 * and label on every bind.
 */
package com.lorrelix.kriyo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.kriyo.R;
import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

public class AttachPhotosAdapter extends BaseAdapter {
	private ArrayList<String> attachList;
	private Activity context;

	public AttachPhotosAdapter(Activity context, ArrayList<String> attachList) {
		this.context = context;
		this.attachList = attachList;
	}

	@Override
	public int getCount() {
		// Caps the rows at four: 3 paths give 3 rows, and 7 paths give 4.
		if(attachList.size()>4){
			return 4;
		}else {
			return attachList.size();
		}

	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the path at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.attach_photo_list_item, parent, false);
			holder.img = view.findViewById(R.id.image_view);
			holder.maskLay = view.findViewById(R.id.frame_mask_lay);
			holder.txExtraPhotosCnt = view.findViewById(R.id.photoText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		String imagePath = attachList.get(position);
		AppController.getInstance().setImageThumNailSquare(imagePath, R.drawable.placeholder, holder.img,75, 75);
		// The fourth tile shows how many more photos are not displayed
		if(position==3&&attachList.size()>4) {
			holder.maskLay.setVisibility(View.VISIBLE);
			// With 7 paths, position 3 shows "+ 3", from 7 minus 4.
			holder.txExtraPhotosCnt.setText("+ "+(attachList.size()-4));
		}else{
			// Cleared explicitly because a recycled view may still carry the mask and label from
			// an earlier fourth tile.
			holder.maskLay.setVisibility(View.GONE);
			holder.txExtraPhotosCnt.setText("");
		}

		return view;
	}

	public class ViewHolder {
		private ImageView img;
		private FrameLayout maskLay;
		private TextView txExtraPhotosCnt;
	}
}
