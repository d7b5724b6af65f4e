/*
 * Stand-in for the Parse SDK's ParseInstallation (device registration with the push service).
 * It does no network work: saving only marks the installation as saved.
 */
package com.parse;

public class ParseInstallation {
    private static final ParseInstallation current = new ParseInstallation();
    boolean saved;

    public static ParseInstallation getCurrentInstallation() {
        return current;
    }

    public void saveInBackground() {
        saved = true;
    }
}
