/*
 * Checks the News tab's card list against feeds chosen by the app language and by the config.
 * newsList waits for the list to exist with at least one child, title reads the first card, and
 * pullToRefresh fires the refresh listener as a swipe would. Some tests swap the feed URL through
 * the config: one serves its own feed from a local HTTP server so a refresh picks up a changed
 * title, another points at a dead port, then goes offline, then gives no feed, each with its
 * alert.
 */
package com.bravenix.hfresistancenetwork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A8: the News tab of the main screen lists the feed of the app language. */
public class NewsTest extends AppTestCase {

    static RecyclerView newsList(final MainActivity main) throws Exception {
        idleUntil("the news", () -> main.findViewById(R.id.rv_articles) != null
                && ((RecyclerView) main.findViewById(R.id.rv_articles)).getChildCount() > 0);
        return (RecyclerView) main.findViewById(R.id.rv_articles);
    }

    /** The first card's title, once the list is laid out. */
    private static String title(RecyclerView list) {
        View card = list.getChildAt(0);
        // Null while no card is laid out, so wait conditions compare with the literal first.
        return card == null ? null : ((TextView) card.findViewById(R.id.tv_article_title)).getText().toString();
    }

    private static void pullToRefresh(RecyclerView list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The listener sits in a private field, so reflection reads it and onRefresh is called
        // directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void newsTabShowsTheFeedsCards() throws Exception {
        // UTC makes the card's date and time text the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        RecyclerView list = newsList(openMain());

        assertEquals(3, list.getAdapter().getItemCount());
        View card = list.getChildAt(0);
        assertEquals("Resistance network opens", title(list));
        assertEquals("\\ Tuesday 15 December 2026", ((TextView) card.findViewById(R.id.tv_article_date)).getText());
        assertEquals("\\ 0930", ((TextView) card.findViewById(R.id.tv_article_time)).getText());
        final ImageView thumbnail = (ImageView) card.findViewById(R.id.iv_article_img);
        // The thumbnail loads after the card is shown, so its width is waited for rather than
        // asserted at once.
        idleUntil("the thumbnail", () -> thumbnail.getDrawable().getIntrinsicWidth() == 64);
    }

    @Test
    public void eachLanguageGetsItsFeedAndOthersFallBackToEnglish() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        final RecyclerView list = newsList(openMain());
        assertEquals("Das Netzwerk ist offen", title(list));

        // French gets no feed of its own, so after a refresh the English one must appear.
        Locale.setDefault(Locale.FRANCE);
        pullToRefresh(list);
        idleUntil("the English feed", () -> "Resistance network opens".equals(title(list)));
    }

    @Test
    public void pullToRefreshLoadsTheFeedAgain() throws Exception {
        // An array so the handler lambda reads the title the test changes later.
        final String[] title = {"First story"};
        // Port 0 lets the system pick a free port; the real one is read back for the config.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<rss version=\"2.0\"><channel><item><title>" + title[0] + "</title>"
                    + "<link>http://127.0.0.1/story.html</link></item></channel></rss>").getBytes("UTF-8");
            // The length is sent up front, so the whole body must be written before close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            awaitConfig();
            useConfig("{\"newsFeed\": {\"en\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml\"}}");
            final RecyclerView list = newsList(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertEquals("First story", title(list));

            title[0] = "Second story";
            pullToRefresh(list);
            idleUntil("the new story", () -> "Second story".equals(title(list)));
        } finally {
            // Stopped in finally so a failing check does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void unreadableFeedOfflineAndNoFeedShowTheirErrors() throws Exception {
        awaitConfig();
        useConfig("{\"newsFeed\": {\"en\": \"http://127.0.0.1:9/feed.xml\"}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertAlert("Server error", textOf(awaitDialog()));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_articles);

        // A null active network makes the device look offline for the next refresh.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pullToRefresh(list);
        assertAlert("Connection lost", textOf(awaitDialog()));

        useConfig("{}");
        pullToRefresh(list);
        assertAlert("could not access news feed", textOf(awaitDialog()));
    }
}
