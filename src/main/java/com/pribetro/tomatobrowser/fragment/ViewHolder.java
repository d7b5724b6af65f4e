/*
 * Caches one download row's child views so DownloadAdapter.getView looks them up once per inflated
 * view and reuses them when the row is recycled.
 */
package com.pribetro.tomatobrowser.fragment;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.widget.RoundProgressBar;

class ViewHolder {
	ImageView icon;
	TextView nameView;
	TextView sizeView;
	TextView timeView;
	RoundProgressBar progressBar;
	Button actionButton;
	final DownloadAdapter adapter;
	ViewHolder(DownloadAdapter adapter){
		this.adapter = adapter;
	}
}
