/*
 * Keeps the detail page from navigating: each non-empty link other than about:blank is opened in
 * MainActivity as the intent's data, and true is always returned. When a page finishes loading,
 * the activity's loading dialog is cancelled.
 */
package com.pribetro.tomatobrowser;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlOpenerClient extends WebViewClient {

    final NoteDetailActivity activity;

    UrlOpenerClient(NoteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!TextUtils.isEmpty(url) && !"about:blank".equals(url)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.loadingDialog.cancel();
    }
}
