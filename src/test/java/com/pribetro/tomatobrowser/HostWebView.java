package com.pribetro.tomatobrowser;

import android.os.Handler;
import android.os.Looper;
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
 * clients, or hands an attachment to its download listener. Robolectric's WebView loads nothing.
 * Scripts are not run; the one the app injects to read the page's source gets that source.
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
            if (url.contains("get_source.getSource") && html != null && getJavascriptInterface("get_source") != null) {
                ((ActivityHolder) getJavascriptInterface("get_source")).getSource(html);
            }
            return;
        }
        super.loadUrl(url);
        fetch(url);
    }

    @Implementation
    protected void reload() {
        super.reload();
        fetch(getUrl());
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    private void fetch(final String url) {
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
                        html = page;
                        int start = page == null ? -1 : page.indexOf("<title>");
                        title = start < 0 ? null : page.substring(start + 7, page.indexOf("</title>", start));
                        if (getWebChromeClient() != null) {
                            getWebChromeClient().onProgressChanged(view, 100);
                        }
                        if (getWebViewClient() != null) {
                            getWebViewClient().onPageFinished(view, url);
                        }
                    }
                });
            }
        }).start();
    }
}
