/*
 * Backs a twelve-cell grid of selectable sites for a country. Cell names come from the
 * country_top.properties file, keyed by country. Each cell shows either its name or a downloaded
 * image. The constructor sets the initial selection from each item's favorite flag, or selects the
 * first six by default, then loads the names; loading also fills an empty item list with twelve
 * URL items. getView starts a download for each item with a nickname, decodes a file the call
 * returns at once, and leaves later files to CountryImageCallback, which redraws the cell on the
 * UI thread.
 */
package com.pribetro.tomatobrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.model.item.ExtendedNoteItem;
import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.Downloader;
import com.pribetro.tomatobrowser.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class CountryAdapter extends BaseAdapter {

	ArrayList items;
	String[] countryNames;
	Context context;

	public Handler handler = new CountryAdapterHandler(this);

	int itemWidth = 0;
	int itemHeight = 0;

	/**
	 * Selection flag per grid position, read by getView, getSelectedItems, getSelectedCount and
	 * toggleItem.
	 */
	boolean[] checked;

	String country = "";

	public CountryAdapter(android.widget.FrameLayout.LayoutParams layoutParams,
			ArrayList items, Context activity, int itemWidth, int itemHeight, String country) {
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.items = items;
		this.imageParams = layoutParams;
		
		// With items present, a position starts selected only when its item is non-null and its
		// favorite flag is set.
		if (this.items != null && items.size() > 0) {
			this.checked = new boolean[items.size()];
			for (int i = 0; i < items.size(); i ++) {
				if (items == null || items.get(i) == null) {
					checked[i] = false;
				} else {
					if (((ExtendedNoteItem)items.get(i)).getFavorite()) {
						checked[i] = true;
					} else {
						checked[i] = false;
					}
				}
			}
		} else {
			// no items yet: the first six default entries start selected
			this.checked = new boolean[12];
			for (int i = 0; i < 12; i ++) {
				if (i < 6) {
					this.checked[i] = true;
				} else {
					this.checked[i] = false;
				}
			}
		}

		this.context = activity;
		this.country = country;
		// Runs after context is set because loading reads properties and preferences through it,
		// and it may append default items to items.
		this.loadCountryNames(country);
	}

	FrameLayout.LayoutParams imageParams;

	/**
	 * Walks items rather than checked, so items must be no longer than checked; returns null only
	 * when checked was never built.
	 */
	public ArrayList getSelectedItems() {
		if (this.checked != null) {
			ArrayList res = new ArrayList();
			for (int i = 0; i < this.items.size(); i++) {
				if (this.checked[i]) {
					res.add((ExtendedNoteItem)this.items.get(i));
				}
			}
			
			return res;
		}
		return null;
	}

	@Override
	public int getCount() {
		// Always twelve cells, matching the twelve default items loadCountryNames creates when the
		// list is empty.
		return 12;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectedCount() {
		int count = 0;
		if (this.checked != null) {
			for (int i = 0; i < this.checked.length; i++) {
				if (this.checked[i]) {
					count ++;
				}
			}
			return count;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.set_item, null);
			holder = new CountryViewHolder();

			holder.image = (ImageView) convertView
					.findViewById(R.id.image_item);

			holder.selIcon = (ImageView) convertView
					.findViewById(R.id.image_item_sel);

			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (CountryViewHolder) convertView.getTag();
		}

		// Reloads names when they are missing or too short for this position.
		if (this.countryNames == null || this.countryNames.length <= position) {
			this.loadCountryNames(this.country);
		}
		
		holder.name.setText(this.countryNames[position]);

		ViewGroup.LayoutParams paramsName = holder.name.getLayoutParams();
		paramsName.width = itemWidth;
		paramsName.height = (int) (itemHeight * .75f);
		holder.name.setLayoutParams(paramsName);
		holder.name.setGravity(Gravity.CENTER);
		holder.name.setVisibility(View.VISIBLE);
		holder.image.setVisibility(View.INVISIBLE);
		holder.image.setLayoutParams(this.imageParams);

		final ImageView image = holder.image;
		final TextView name = holder.name;
		final ImageView selIcon = holder.selIcon;
		if (this.checked != null && this.checked.length > position) {
			if (this.checked[position]) {
				selIcon.setVisibility(View.VISIBLE);
			} else {
				selIcon.setVisibility(View.GONE);
			}
		}
		
		// Clears any bitmap a recycled view still holds before a new one may be set.
		Bitmap bitmap = null;
		image.setImageBitmap(bitmap);

		// Only items with a non-blank nickname get an image; the nickname is what the downloader
		// fetches.
		if (this.items != null && this.items.size() > position && ((ExtendedNoteItem)this.items.get(position)).getNickname() != null
				&& ((ExtendedNoteItem)this.items.get(position)).getNickname().trim().length() > 0) {
			File file = Downloader
					.downloadAsync(
							this.context,
							((ExtendedNoteItem)this.items.get(position)).getNickname(),
							new CountryImageCallback(this, position, selIcon, image, name));

			
			// If the download call already returns an existing file, it is decoded here and its
			// path is stored as the item's signature; otherwise CountryImageCallback does the same
			// once the file arrives.
			if (file != null && file.exists()) {
				try {
					((ExtendedNoteItem)this.items.get(position)).setSignature(file.getAbsolutePath());
					InputStream in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in, null, null);
					// closed before a failed decode can throw below
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					int w = bitmap.getWidth();
					int h = bitmap.getHeight();

					// scale down to the item width, then crop to the item height
					if (w > this.itemWidth) {
						int scaledWidth = this.itemWidth;
						// Keeps the aspect ratio: a 400x300 image with itemWidth 200 divides by
						// 2.0, giving 200x150.
						int scaledHeight = (int) Math.floor(h / (w * 1.0 / this.itemWidth));
						bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
						w = scaledWidth;
						h = scaledHeight;
					}
					
					if (h > itemHeight) {
						// Keeps the top rows, so with itemHeight 100 a 200x150 bitmap becomes
						// 200x100.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, itemHeight);
					}
					
					if (checked[position]) {
						selIcon.setVisibility(View.VISIBLE);
					} else {
						selIcon.setVisibility(View.GONE);
					}

					image.setImageBitmap(bitmap);

					name.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return convertView;
	}

	/**
	 * Unchecking is always allowed; checking a seventh cell shows a hint and changes nothing.
	 * notifyDataSetChanged redraws the selection icons.
	 */
	public void toggleItem(int i) {
		if (!this.checked[i] && this.getSelectedCount() >= 6) {
			Toast.makeText(this.context, this.context.getString(R.string.urltip2), Toast.LENGTH_SHORT).show();
			return;
		} else {
			this.checked[i] = !this.checked[i];
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Picks the comma-separated name list for the given country, with spaces turned into
	 * underscores to form the key. With no country given it uses the saved country preference. It
	 * falls back to the Global entry when the key has no value.
	 */
	private void loadCountryNames(String country) {
		Properties props = NetworkUtils.loadProperties(this.context,
				"country_top.properties");
		this.countryNames = new String[12];
		if (country != null && country.trim().length() > 0) {
			if (country.contains(" ")) {
				country = country.replaceAll(" ", "_");
			}

			String countryString = props.getProperty(country);
			if (countryString != null && countryString.trim().length() > 0) {
				this.countryNames = countryString.split(",");
			} else {
				countryString = props.getProperty("Global");
				this.countryNames = countryString.split(",");
			}
		} else {
			if (props.containsKey(PreferenceHelper.getString(this.context,
					"country"))) {
				if (props.get(PreferenceHelper.getString(this.context,
						"country")) != null
						&& props.get(PreferenceHelper.getString(this.context,
								"country")).toString().trim()
								.length() > 0) {
					this.countryNames = props.getProperty(
							PreferenceHelper.getString(this.context,
									"country")).split(",");
				} else {
					this.countryNames = props.getProperty("Global").split(",");
				}
			} else {
				this.countryNames = props.getProperty("Global").split(",");
			}
		}

		if (this.items.size() <= 0) {
			for (int i = 0; i < 12; i++) {
				LocalNoteItem bookItem = new LocalNoteItem();
				if (this.countryNames[i].contains("http://")) {
					bookItem.setUrl(this.countryNames[i]);
				} else {
					bookItem.setUrl("http://" + this.countryNames[i]);
				}
				this.items.add(bookItem);
			}
		}
	}

}
