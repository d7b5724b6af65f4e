package com.pribetro.tomatobrowser;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one AddToHomeAdapter cell, kept with a reference to that adapter.
 */
class ImageButtonHolder {
	final AddToHomeAdapter homeAdapter;
	
	ImageButton button;
	ImageView icon;
	TextView title;

	ImageButtonHolder(AddToHomeAdapter addtohomeadapter)
	{
		super();
		homeAdapter = addtohomeadapter;
	}
}
