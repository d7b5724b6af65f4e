/*
 * Stand-in for the Parse SDK's Parse class (push and installation service, not served with the
 * members this app calls). It does no network work; it only keeps the keys it was given.
 */
package com.parse;

import android.content.Context;

public class Parse {
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }
}
