/*
 * Holds a country row's name, flag and selection views so CountryListAdapter can rebind recycled
 * rows.
 */
package com.pribetro.tomatobrowser;

import android.widget.ImageView;
import android.widget.TextView;

class GuiderCountryHolder {
	final GuiderActivity activity;
	
	ImageView selIcon;
	TextView name;
	ImageView flagIcon;

	GuiderCountryHolder(GuiderActivity activity) {
		this.activity = activity;
	}
}
