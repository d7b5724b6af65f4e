/*
 * Handles text submitted from the URL input dialog. Text that looks like a URL gets an http
 * scheme; other text is recorded as a search keyword and turned into a search URL. The result is
 * shown in urlEditText.
 */
package com.pribetro.tomatobrowser;

import android.view.View;

import com.pribetro.tomatobrowser.callback.StringCallback;
import com.pribetro.tomatobrowser.database.SearchHistoryStore;
import com.pribetro.tomatobrowser.util.DialogUtils;
import com.pribetro.tomatobrowser.util.UrlUtils;

class UrlInputCallback implements StringCallback {

    final MainActivity activity;

    UrlInputCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            String url;
            if(UrlUtils.looksLikeUrl(result)) {
                url = UrlUtils.addHttpScheme(result);
            }else{
                SearchHistoryStore.getInstance(activity).recordSearchKeyword(result);
                url = UrlUtils.buildSearchUrl(activity, result);
            }
            activity.urlEditText.setText(url);
        }
        // Receives the raw text, not the built url, and runs even when result is null.
        activity.openUrlOrSearch(result);
        // 关闭输入框，显示url
        DialogUtils.hideKeyboard(activity, activity.urlInput);
        activity.inputDialog.dismiss();
        activity.pullWebView.setVisibility(View.VISIBLE);
        activity.pullScrollView.setVisibility(View.GONE);
    }
}
