/*
 * Stand-in for the PkRSS library (not served by any registry): loads an RSS 2.0 feed and hands
 * its items to a Callback as Articles.
 */
package com.pkmmte.pkrss;

import android.content.Context;

public class PkRSS {

    private PkRSS() {
    }

    /**
     * Returns a loader; the context is not needed by this stand-in.
     */
    public static PkRSS with(Context context) {
        return new PkRSS();
    }

    /**
     * Starts a request for the feed at the given url; it runs once {@link FeedRequest#async()} is
     * called.
     */
    public FeedRequest load(String url) {
        return new FeedRequest(url);
    }
}
