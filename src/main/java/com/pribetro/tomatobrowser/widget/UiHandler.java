package com.pribetro.tomatobrowser.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the tasks UiPoster sends (what 1000) on the main thread.
 */
class UiHandler extends Handler {

    UiHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1000 && msg.obj != null) {
            ((Runnable) msg.obj).run();
        }
    }
}
