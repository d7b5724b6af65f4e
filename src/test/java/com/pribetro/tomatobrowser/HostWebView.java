package com.pribetro.tomatobrowser;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The host's part for the start command: a device's WebView fetches the page and tells the app's
 * clients, or hands an attachment to its download listener, and keeps each page it finishes in its
 * back/forward list. Robolectric's WebView loads nothing. Scripts are not run; the ones the app
 * injects to read the page's source and width get them, the page fitting the window.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    @RealObject
    WebView view;
    private String html;
    private String title;

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            ActivityHolder page = (ActivityHolder) getJavascriptInterface("get_source");
            if (url.contains("get_source.getSource") && html != null && page != null) {
                page.getSource(html);
            } else if (url.contains("get_source.getContentWidth") && page != null) {
                page.getContentWidth((int) (view.getWidth() / getScale()));
            }
            return;
        }
        super.loadUrl(url);
        fetch(url, true);
    }

    @Implementation
    protected void reload() {
        super.reload();
        fetch(getUrl(), false);
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            fetch(getUrl(), false);
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            super.goForward();
            fetch(getUrl(), false);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(final String baseUrl, final String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                finished(baseUrl == null ? "about:blank" : baseUrl, data, false);
            }
        });
    }

    /** A device's WebView takes the frame its layout gives it. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    /** A device's WebView takes each touch on the page it shows. */
    @Implementation(methodName = "onTouchEvent")
    protected boolean takeTouch(MotionEvent event) {
        return true;
    }

    /** The page fits the window: its height in CSS pixels, as a device reports it. */
    @Implementation
    protected int getContentHeight() {
        return (int) (view.getHeight() / getScale());
    }

    @Implementation
    protected float getScale() {
        return view.getResources().getDisplayMetrics().density;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    private void fetch(final String url, final boolean isNew) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String body = null;
                String disposition = null;
                String type = null;
                long length = -1;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    disposition = c.getHeaderField("Content-Disposition");
                    type = c.getContentType();
                    length = c.getContentLengthLong();
                    if (disposition == null) {
                        InputStream in = c.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        body = out.toString("UTF-8");
                    }
                    c.disconnect();
                } catch (Exception e) {
                    // an unreachable page shows the WebView's error page
                }
                final String page = body;
                final String attachment = disposition;
                final String mime = type;
                final long size = length;
                main.post(new Runnable() {
                    public void run() {
                        if (attachment != null && getDownloadListener() != null) {
                            getDownloadListener().onDownloadStart(url, "", attachment, mime, size);
                            return;
                        }
                        finished(url, page, isNew);
                    }
                });
            }
        }).start();
    }

    /**
     * The page is shown: a new one joins the back/forward list (the current page loaded again does
     * not), and the app's clients are told.
     */
    private void finished(String url, String page, boolean isNew) {
        html = page;
        int start = page == null ? -1 : page.indexOf("<title>");
        title = start < 0 ? null : page.substring(start + 7, page.indexOf("</title>", start));
        WebHistoryItem current = copyBackForwardList().getCurrentItem();
        if (isNew && (current == null || !url.equals(current.getUrl()))) {
            pushEntryToHistory(url);
        }
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(view, 100);
        }
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(view, url);
        }
    }
}
