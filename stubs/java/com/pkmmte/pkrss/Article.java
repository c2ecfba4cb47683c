/*
 * Stand-in for the PkRSS library (not served by any registry): one item of an RSS feed.
 */
package com.pkmmte.pkrss;

import android.net.Uri;

public class Article {

    private final int id;
    private final String title;
    private final Uri image;
    private final String author;
    private final long date;
    private final Uri source;
    private final String description;

    Article(int id, String title, Uri image, String author, long date, Uri source, String description) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.author = author;
        this.date = date;
        this.source = source;
        this.description = description;
    }

    /** A stable id derived from the item's link. */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The item's image, or null when it has none. */
    public Uri getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    /** Publication date in ms since the epoch, 0 when unknown. */
    public long getDate() {
        return date;
    }

    /** The link to the full story. */
    public Uri getSource() {
        return source;
    }

    /** The item's description, usually HTML. */
    public String getDescription() {
        return description;
    }
}
