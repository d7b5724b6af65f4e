/*
 * Delivers task callbacks on the handler's thread: what 2 passes all args to onProgress, what 1
 * passes the first arg to finish, and other codes do nothing.
 */
package com.pribetro.tomatobrowser.net;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
            TaskMessage tm = (TaskMessage) msg.obj;

            switch (msg.what) {
                case 2:
                    tm.task.onProgress(tm.args);
                    break;
                case 1:
                    tm.task.finish(tm.args[0]);
                    break;
            }
    }
}
