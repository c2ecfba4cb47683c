/*
 * Tests the article screen reached by tapping a card in the main screen's news list. It checks the
 * page the screen loads, the question it asks before a link leaves the app, that sharing earns its
 * award only once, and that opening the second card earns a viewing award. Each test goes through
 * openMain, which waits for the config, then builds the detail screen from the intent the tapped
 * card starts. Awards are created fresh with a nanoTime suffix in their names, so other tests'
 * awards never match.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A9: an article opened from the news list: its page, links that leave, sharing and the viewing award. */
public class ArticleTest extends AppTestCase {

    /**
     * The position is the child index in the list view, so 0 is the first card shown and 1 the
     * second.
     */
    private static NewsDetailActivity openArticle(int position) throws Exception {
        MainActivity main = openMain();
        NewsTest.newsList(main).getChildAt(position).findViewById(R.id.cv).performClick();
        return open(awaitStarted(main), NewsDetailActivity.class);
    }

    @Test
    public void loadsTheStoryAndAsksBeforeLeaving() throws Exception {
        NewsDetailActivity article = openArticle(0);
        WebView page = (WebView) article.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:1337/news/story-1.html?app=1", shadowOf(page).getLastLoadedUrl());

        // A true return means the WebView does not follow the link itself; the browser intent is
        // started only after "Open" is pressed.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/"));
        Dialog ask = awaitDialog();
        assertAlert("You are about to leave the app", textOf(ask));
        press(ask, "Open");
        Intent browser = awaitStarted(article);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());
    }

    @Test
    public void sharingGrantsTheShareAwardOnce() throws Exception {
        // createAward sets the notification text to "You earned " + name, which is why the dialog
        // and notification checks below match on that prefix.
        String award = Backend.createAward("SHARE_CONTENT", "Sharer " + System.nanoTime());
        String user = logIn();
        NewsDetailActivity article = openArticle(0);

        share(article);
        idleUntil("the share award", () -> Backend.earned(user, award) == 1);
        awaitDialogWith("You earned Sharer");
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("its notification", () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> shadowOf(n).getContentText().toString().startsWith("You earned Sharer")));

        // A second share followed by two seconds of running must leave the count at 1.
        share(article);
        letRun(2);
        assertEquals(1, Backend.earned(user, award));
    }

    /**
     * Presses share, checks that a chooser was started for result with request code 120, then
     * delivers RESULT_OK for that same intent, as if a share target had been picked.
     */
    private static void share(Activity article) {
        article.findViewById(R.id.btn_share).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(article).getNextStartedActivityForResult();
        assertEquals(120, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(article).receiveResult(chooser.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void openingTheTrailerGrantsItsViewingAward() throws Exception {
        String award = Backend.createAward("VIEW_TRAILER_01", "Viewer " + System.nanoTime());
        String user = logIn();
        openArticle(1);
        idleUntil("the viewing award", () -> Backend.earned(user, award) == 1);
    }
}
