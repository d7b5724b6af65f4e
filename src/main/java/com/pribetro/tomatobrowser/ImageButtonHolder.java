/*
 * Caches the button, icon and title views of one add-to-home row so that recycled rows skip view
 * lookups.
 */
package com.pribetro.tomatobrowser;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class ImageButtonHolder {

	ImageButton button;
	ImageView icon;
	TextView title;
	final AddToHomeAdapter owner;
	
	ImageButtonHolder (AddToHomeAdapter owner) {
		this.owner = owner;
	}
	
}
