/*
 * Stand-in for the PkRSS library (not served by any registry): a request for one feed, returned
 * by PkRSS.load. async() downloads and parses the feed on a background thread and reports to the
 * callback on the main thread.
 */
package com.pkmmte.pkrss;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FeedRequest {

    private static final String TAG = "PkRSS";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;

    private final String url;
    private Callback callback;

    FeedRequest(String url) {
        this.url = url;
    }

    /**
     * Sets the callback that receives the result.
     */
    public FeedRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Calls onPreload, then downloads and parses the feed on a background thread and calls
     * onLoaded or onLoadFailed on the main thread.
     */
    public void async() {
        final Callback cb = callback;
        if (cb != null) {
            cb.onPreload();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = null;
                try {
                    articles = download();
                } catch (Exception e) {
                    Log.w(TAG, "Loading " + url + " failed: " + e);
                }
                deliver(cb, articles);
            }
        }, "PkRSS-" + url).start();
    }

    private List<Article> download() throws Exception {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null
                        && redirects < MAX_REDIRECTS) {
                    // also follows redirects between http and https
                    current = new URL(current, connection.getHeaderField("Location"));
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                InputStream in = connection.getInputStream();
                try {
                    return FeedParser.parse(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static void deliver(final Callback cb, final List<Article> articles) {
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (articles != null) {
                    cb.onLoaded(articles);
                } else {
                    cb.onLoadFailed();
                }
            }
        });
    }
}
