package com.pribetro.tomatobrowser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a device's WebView provider hands out the icon database, which Robolectric
 * has no provider for. This one opens its folder and keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class HostWebIconDatabase {

    @Implementation
    protected static WebIconDatabase getInstance() {
        return new WebIconDatabase() {
            public void open(String path) {
                new java.io.File(path).mkdirs();
            }

            public void close() {
            }

            public void removeAllIcons() {
            }

            public void requestIconForPageUrl(String url, IconListener listener) {
            }

            public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
            }

            public void retainIconForPageUrl(String url) {
            }

            public void releaseIconForPageUrl(String url) {
            }
        };
    }
}
