/*
 * Decodes an icon file and sets it on an ImageView, and is meant to be run on the UI thread by
 * IconLoadCallback. It opens the file, decodes it with BitmapFactory and hands the result to the
 * view. An undecodable file yields a null bitmap, which clears the image.
 */
package com.pribetro.tomatobrowser.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class IconBitmapTask implements Runnable {
    final IconLoadCallback parent;
    private final File file;
    private final ImageView imageView;
    IconBitmapTask(IconLoadCallback parent, File file, ImageView imageView) {
        this.parent = parent;
        this.file = file;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        try {
            InputStream in = new FileInputStream(file);
            // 将得到的stream传给BitmapFactory的decodeStream()方法来解码图像了
            Bitmap bm = BitmapFactory.decodeStream(in, null, null);
            //set the icon of the search engine
            imageView.setImageBitmap(bm);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
