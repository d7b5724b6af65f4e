package com.pribetro.tomatobrowser.widget;

import android.os.Handler;
import android.os.Message;

public class UiPoster {


    /**
     * One static handler serves every caller; each task runs no sooner than 16 ms later.
     */
    private static final Handler handler = new UiHandler();


    /** Posts the task to the handler with a delay of 16ms */
    public static void post(Runnable task) {
        Message message = new Message();
        message.what = 1000;
        message.obj = task;

        handler.sendMessageDelayed(message, 16);
    }



}
