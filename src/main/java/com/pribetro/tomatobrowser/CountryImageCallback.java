/*
 * Receives the downloaded image file for one country cell and stores its path as that item's
 * signature. It then hands decoding and display to an ImageDecodeRunnable on the activity's UI
 * thread.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.callback.FileCallback;
import com.pribetro.tomatobrowser.model.item.ExtendedNoteItem;

import java.io.File;

class CountryImageCallback implements FileCallback{
	final CountryAdapter adapter;
	private final int position;
	private final ImageView selIcon;
	private final ImageView image;
	private final TextView name;

	CountryImageCallback(CountryAdapter countryadapter,final int position,final ImageView selIcon,final ImageView image,final TextView name)
	{
		super();
		adapter = countryadapter;
		this.position = position;
		this.image = image;
		this.selIcon = selIcon;
		this.name = name;
	}

	@Override
	public void onResult(File f)
	{
		// A null or missing file leaves the cell showing its name; the cast below requires the
		// adapter's context to be an Activity.
		if(f != null && f.exists())
		{
			((ExtendedNoteItem)adapter.items.get(position)).setSignature(f.getAbsolutePath());
			((Activity)adapter.context).runOnUiThread(new ImageDecodeRunnable(this,f,position,selIcon,image,name));
		}
	}
}
