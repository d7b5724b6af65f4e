/*
 * Receives the result of a Downloader icon download and, when the file exists, posts an
 * IconBitmapTask through runOnUiThread so the view is updated on the UI thread.
 */
package com.pribetro.tomatobrowser.widget;

import android.app.Activity;
import android.widget.ImageView;

import com.pribetro.tomatobrowser.callback.FileCallback;

import java.io.File;

class IconLoadCallback implements FileCallback {
    final EngineListAdapter adapter;
    private final ImageView imageView;
    IconLoadCallback(EngineListAdapter adapter, ImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public void onResult(File file) {

        if(file != null && file.exists()) {
            ((Activity)adapter.context).runOnUiThread(new IconBitmapTask(this, file, imageView));
        }
    }
}
