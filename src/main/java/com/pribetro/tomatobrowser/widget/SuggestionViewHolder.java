/*
 * Caches one suggestion row's icon and three text views, along with a reference to its adapter.
 */
package com.pribetro.tomatobrowser.widget;

import android.widget.ImageView;
import android.widget.TextView;

class SuggestionViewHolder
{
	final SuggestionAdapter adapter;
	SuggestionViewHolder(SuggestionAdapter sa)
	{
		this.adapter=sa;
	}
	ImageView icon;
	TextView title;
	TextView detail;
	TextView subtitle;
}
