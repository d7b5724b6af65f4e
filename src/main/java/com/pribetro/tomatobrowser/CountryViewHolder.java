/*
 * Caches one country grid cell's selection icon, image and name views for reuse.
 */
package com.pribetro.tomatobrowser;

import android.widget.ImageView;
import android.widget.TextView;

class CountryViewHolder  {
	
	ImageView selIcon;
	ImageView image;
	TextView name;
}
