/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (not served). It sends nothing; it counts
 * open sessions and keeps the events logged during this run.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
    static final List<String> events = new ArrayList<String>();
    static int sessions;
    static boolean captureUncaughtExceptions;

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static void onEndSession(Context context) {
        sessions--;
    }

    public static void logEvent(String event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
