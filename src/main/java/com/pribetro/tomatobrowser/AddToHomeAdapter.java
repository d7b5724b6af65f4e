/*
 * Feeds a list view of ItemCover entries: each row shows the entry's name and carries its path as
 * a keyed tag. The row and its add button both send clicks to the activity's tagClickListener.
 * Rows are recycled through an ImageButtonHolder kept in the row's plain tag.
 */
package com.pribetro.tomatobrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.ItemCover;

import java.util.List;

class AddToHomeAdapter extends BaseAdapter {

	final AddToHomeActivity activity;
	/**
	 * Raw list. getItemId and getView cast every element to ItemCover, so an element of any other
	 * type fails with ClassCastException.
	 */
	List items;
	
	public AddToHomeAdapter(AddToHomeActivity activity, List items) {
		this.activity = activity;
		this.items = items;
	}
	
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
		ItemCover item = (ItemCover)items.get(position);
		return item.getSourceId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageButtonHolder holder = null;
		// A new row is inflated and its child views are looked up once. A recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.add_to_home_item, null);
			holder = new ImageButtonHolder(this);
			holder.button = (ImageButton) convertView.findViewById(R.id.rencently_item_add);
			holder.icon = (ImageView) convertView.findViewById(R.id.recently_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.rencently_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ImageButtonHolder)convertView.getTag();
		}
		ItemCover item = (ItemCover)items.get(position);
		holder.title.setText(item.getName());
		// The row's plain tag already holds the holder. The path is therefore stored under the
		// R.string.url key on the row and on the button.
		holder.button.setTag(R.string.url, item.getPath());
		convertView.setTag(R.string.url, item.getPath());
		holder.button.setOnClickListener(activity.tagClickListener);
		convertView.setOnClickListener(activity.tagClickListener);
		return convertView;
	}

}
