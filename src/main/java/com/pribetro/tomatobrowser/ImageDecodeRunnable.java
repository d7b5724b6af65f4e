/*
 * Decodes a downloaded image file for one country cell, fits it to the adapter's item size and
 * switches the cell from its name text to the image. It uses the same scale-then-crop steps as
 * CountryAdapter.getView. Any failure, such as a file that won't decode, is printed and the rest
 * of the update is skipped.
 */
package com.pribetro.tomatobrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ImageDecodeRunnable implements Runnable{
	final CountryImageCallback callback;
	private final File file;
	private final int position;
	private final ImageView image;
	private final ImageView selIcon;
	private final TextView name;

	ImageDecodeRunnable(CountryImageCallback countryimagecallback,final File file,final int position,final ImageView selIcon,final ImageView image,final TextView name)
	{
		super();
		callback = countryimagecallback;
		this.file = file;
		this.position = position;
		this.image = image;
		this.selIcon = selIcon;
		this.name = name;
	}


	/**
	 * Posted through runOnUiThread by CountryImageCallback, so the views can be changed here.
	 */
	public void run()
	{
		try {
			InputStream in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
			// closed before a failed decode can throw below
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// scale down to the item width, then crop to the item height
			if (w > callback.adapter.itemWidth) {
				int scaledWidth = callback.adapter.itemWidth;
				// Example: 300x600 with itemWidth 150 scales to 150x300, and with itemHeight 200
				// the crop below keeps the top 150x200.
				int scaledHeight = (int) Math.floor(h / (w * 1.0 / callback.adapter.itemWidth));
				bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
				w = scaledWidth;
				h = scaledHeight;
			}
			
			if (h > callback.adapter.itemHeight) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, callback.adapter.itemHeight);
			}
			
			// Reads the selection flag when this runs, so a toggle made during the download is
			// reflected.
			if (callback.adapter.checked[position]) {
				selIcon.setVisibility(View.VISIBLE);
			} else {
				selIcon.setVisibility(View.GONE);
			}

			image.setImageBitmap(bitmap);

			image.setVisibility(View.VISIBLE);
			name.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
