/*
 * Handler bound to an EngineListAdapter; handleMessage reads an ImageView from the message object
 * and a "url" string from its data.
 */
package com.pribetro.tomatobrowser.widget;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

class ImageLoadHandler extends Handler {
    final EngineListAdapter adapter;
    ImageLoadHandler(EngineListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        ImageView imageView = (ImageView) msg.obj;
        String url = msg.getData().getString("url");
    }
}
