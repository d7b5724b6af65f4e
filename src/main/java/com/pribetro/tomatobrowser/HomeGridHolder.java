package com.pribetro.tomatobrowser;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one home grid cell, kept as the cell's tag.
 */
class HomeGridHolder {

	ImageButton addButton;
	ImageView image;
	TextView title;

	final HomeGridAdapter adapter;

	HomeGridHolder(HomeGridAdapter homeGridAdapter) {
		super();
		adapter = homeGridAdapter;
	}
}
