/*
 * Stand-in for the Parse SDK's PushService (push service, not served with this member).
 * It does no network work; it keeps the activity that a push would open.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }
}
