/*
 * Stand-in for the PkRSS library (not served by any registry): reads the <item>s of an RSS 2.0
 * document into Articles.
 */
package com.pkmmte.pkrss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FeedParser {

    private static final Pattern IMG_SRC = Pattern.compile(
            "<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private FeedParser() {
    }

    static List<Article> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        List<Article> articles = new ArrayList<Article>();
        boolean sawRss = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("rss".equals(parser.getName()) || "channel".equals(parser.getName())) {
                    sawRss = true;
                } else if ("item".equals(parser.getName()) && isPlain(parser)) {
                    articles.add(readItem(parser));
                }
            }
            event = parser.next();
        }
        if (!sawRss) {
            throw new XmlPullParserException("not an RSS document");
        }
        return articles;
    }

    /**
     * Reads one item; the parser is on its start tag and is left on its end tag.
     */
    private static Article readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        String title = null;
        String link = null;
        String author = null;
        String creator = null;
        String description = null;
        long date = 0;
        String enclosure = null;
        String thumbnail = null;
        String mediaContent = null;

        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (isPlain(parser)) {
                if (parser.getDepth() != depth + 1) {
                    // only the item's own RSS elements, not those nested in other elements
                    continue;
                }
                if ("title".equals(name)) {
                    title = readText(parser);
                } else if ("link".equals(name)) {
                    link = readText(parser);
                } else if ("author".equals(name)) {
                    author = readText(parser);
                } else if ("description".equals(name)) {
                    description = readText(parser);
                } else if ("pubDate".equals(name)) {
                    date = parseDate(readText(parser));
                } else if ("enclosure".equals(name)) {
                    String type = parser.getAttributeValue(null, "type");
                    if (enclosure == null && (type == null || type.startsWith("image"))) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                }
            } else if ("creator".equals(name)) {
                creator = readText(parser);
            } else if ("thumbnail".equals(name)) {
                if (thumbnail == null) {
                    thumbnail = parser.getAttributeValue(null, "url");
                }
            } else if ("content".equals(name)) {
                String type = parser.getAttributeValue(null, "type");
                String medium = parser.getAttributeValue(null, "medium");
                boolean image = "image".equals(medium) || (type != null && type.startsWith("image"))
                        || (type == null && medium == null);
                if (mediaContent == null && image) {
                    mediaContent = parser.getAttributeValue(null, "url");
                }
            }
        }

        String image = firstNonEmpty(enclosure, thumbnail, mediaContent, findImage(description));
        String key = firstNonEmpty(link, title, description);
        return new Article(key == null ? 0 : key.hashCode(), title, image == null ? null : Uri.parse(image),
                firstNonEmpty(author, creator), date, link == null ? null : Uri.parse(link), description);
    }

    /**
     * True for elements without a namespace, which RSS 2.0 uses for its own elements.
     */
    private static boolean isPlain(XmlPullParser parser) {
        String namespace = parser.getNamespace();
        return namespace == null || namespace.length() == 0;
    }

    /**
     * Returns the trimmed text inside the current element, including text of nested elements; the
     * parser is left on the element's end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return text.toString().trim();
    }

    /**
     * Parses an RFC 822 date as used by pubDate; 0 when it cannot be read.
     */
    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String findImage(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }
}
