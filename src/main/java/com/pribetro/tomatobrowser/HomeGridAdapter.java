/*
 * Fills the nine-cell home grid from the activity's favorite list. A cell whose favorite has a
 * caption that decodes as an image shows that image. A favorite with a path but no usable image
 * shows the path's host as text and is saved again. Any other cell shows an add button that opens
 * the add-to-home screen.
 */
package com.pribetro.tomatobrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.util.UrlUtils;

class HomeGridAdapter extends BaseAdapter {

	final MainActivity activity;

	HomeGridAdapter(MainActivity mainactivity) {
		super();
		activity = mainactivity;
	}

	public int getCount() {
		// Always nine cells; favorites past the ninth are not shown, and positions without a
		// favorite show an add button.
		return 9;
	}

	public Object getItem(int i) {
		return Integer.valueOf(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HomeGridHolder gridHolder = null;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.home_grid_item, null);

			gridHolder = new HomeGridHolder(this);
			gridHolder.image = (ImageView) convertView
					.findViewById(R.id.grid_item_imgView);
			gridHolder.title = (TextView) convertView
					.findViewById(R.id.grid_item_txtView);
			gridHolder.addButton = (ImageButton) convertView
					.findViewById(R.id.grid_item_addBtn);

			convertView.setTag(gridHolder);

		} else {
			gridHolder = (HomeGridHolder) convertView.getTag();
		}

		// Layout params come from the activity on every bind, so recycled cells pick up its
		// current sizes.
		gridHolder.image.setLayoutParams(activity.smallLayoutParams);
		gridHolder.addButton.setLayoutParams(activity.layoutParams);

		if (activity.favoriteList.size() > position) {
			ItemCover cover = (ItemCover) activity.favoriteList.get(position);
			String caption = cover.getCaption();
			if (!TextUtils.isEmpty(caption)) {
				// The caption is read as an image file path; decodeFile returns null when the file
				// can't be read or decoded, which falls back to the text thumbnail.
				Bitmap bitmap = BitmapFactory.decodeFile(caption);
				if (bitmap == null) {
					showThumbnail(gridHolder, cover);
				} else {
					gridHolder.addButton.setVisibility(View.INVISIBLE);
					gridHolder.image.setVisibility(View.VISIBLE);
					gridHolder.title.setVisibility(View.INVISIBLE);
					gridHolder.image.setImageBitmap(bitmap);
				}
			} else {
				if (!TextUtils.isEmpty(cover.getPath())) {
					showThumbnail(gridHolder, cover);
				} else {
					showAddButton(position, gridHolder);
				}
			}
		} else {
			showAddButton(position, gridHolder);
		}

		return convertView;
	}

	private void showAddButton(int position, HomeGridHolder holder) {
		holder.image.setVisibility(View.INVISIBLE);
		holder.title.setVisibility(View.GONE);
		holder.addButton.setVisibility(View.VISIBLE);
		holder.addButton.setTag(Integer.valueOf(position));
		holder.addButton.setOnClickListener(new AddButtonClickListener(
				HomeGridAdapter.this));
	}

	private void showThumbnail(HomeGridHolder holder, ItemCover cover) {
		if (!TextUtils.isEmpty(cover.getPath())) {
			String title = UrlUtils.extractHost(cover.getPath());
			holder.title.setText(title);
			holder.addButton.setVisibility(View.INVISIBLE);
			holder.image.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.VISIBLE);

			// Each text-thumbnail bind calls saveFavorite with the path and source id, so it runs
			// again whenever the cell is redrawn.
			activity.saveFavorite(cover.getPath(),
					cover.getSourceId());
		}
	}
}
