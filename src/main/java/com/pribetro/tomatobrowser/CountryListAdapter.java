/*
 * Lists the guide activity's countries, one row per country with a flag and a name. The row at the
 * activity's selectedPosition gets a check image. countryList and selectedPosition are read from
 * GuiderActivity on every call, so changes show once the list is refreshed.
 */
package com.pribetro.tomatobrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.SortableItem;

public class CountryListAdapter extends BaseAdapter {
	final GuiderActivity activity;

	public CountryListAdapter(GuiderActivity activity) {
		this.activity = activity;
	}

	public int getCount() {
		// A null country list counts as empty.
		return activity.countryList == null ? 0 : activity.countryList.size();
	}

	public Object getItem(int position) {
		return this.activity.countryList == null ? null : ((SortableItem) this.activity.countryList
				.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GuiderCountryHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(
					R.layout.country_item, null);
			holder = new GuiderCountryHolder(this.activity);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.selIcon = (ImageView) convertView.findViewById(R.id.selIcon);

			holder.flagIcon = (ImageView) convertView
					.findViewById(R.id.flagIcon);

			convertView.setTag(holder);
		} else {
			holder = ((GuiderCountryHolder) convertView.getTag());
		}

		// Assumes countryList is set, since getCount only reports rows when it is non-null.
		SortableItem countryItem = (SortableItem) this.activity.countryList.get(position);

		holder.name.setText(countryItem.getDescription());
		// The item's position field holds the drawable resource id used as the flag.
		holder.flagIcon.setBackgroundResource(countryItem.getPosition());

		// Clearing the image on unselected rows stops recycled views from keeping an old check
		// mark.
		if (activity.selectedPosition != position) {
			holder.selIcon.setImageDrawable(null);
		} else {
			holder.selIcon.setImageResource(R.drawable.sele);
		}

		return convertView;
	}
}
