/*
 * Caches the views of one history row so HistoryAdapter can rebind recycled rows; the header row
 * and entry rows share it.
 */
package com.pribetro.tomatobrowser;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class HistoryViewHolder
{
	ImageView icon;
	TextView time;
	TextView header;
	TextView content;
	ImageButton clearButton;
	RelativeLayout contentLayout;
	
	final HistoryAdapter adapter;
	
	HistoryViewHolder(HistoryAdapter historyadapter)
	{
		super();
		adapter = historyadapter;
	}
}
