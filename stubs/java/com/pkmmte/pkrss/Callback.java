/*
 * Stand-in for the PkRSS library (not served by any registry): receives the outcome of a feed
 * request.
 */
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {

    /**
     * Called before the feed is downloaded.
     */
    void onPreload();

    /**
     * Called with the items of the feed, in feed order.
     */
    void onLoaded(List<Article> newArticles);

    /**
     * Called when the feed could not be downloaded or parsed.
     */
    void onLoadFailed();
}
