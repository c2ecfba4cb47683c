/*
 * Posts a notification through the app's API, finds it by its text, and starts the main screen
 * with the last intent of the tap's pending-intent stack. An award tap when signed in leads to the
 * achievements screen on its My Achievements tab with the message; signed out, it first goes
 * through sign-in; a plain tap shows its message on the main screen.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A12: tapping a notification of the app opens the main screen with its intent. */
public class NotificationTapTest extends AppTestCase {

    /** Posts the notification as the app does and returns the screen its tap opens. */
    private static MainActivity tap(String text, boolean isAward) {
        HomefrontApi.getInstance(context()).sendNotification(text, isAward);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent tap = null;
        // If several notifications match the text, the last one found wins.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(shadowOf(notification).getContentText().toString())) {
                tap = notification.contentIntent;
            }
        }
        // The last intent of the stack is the one the topmost screen of the tap receives.
        Intent[] stack = shadowOf(tap).getSavedIntents();
        return Robolectric.buildActivity(MainActivity.class, stack[stack.length - 1]).setup().get();
    }

    private static void assertOnMyAchievements(AchievementsActivity screen) {
        assertEquals(context().getString(R.string.my_achievements),
                ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void awardTapWhenSignedInOpensMyAchievementsWithTheMessage() throws Exception {
        logIn();
        MainActivity main = tap("Achievement earned: Tapper", true);
        AchievementsActivity achievements = open(awaitStarted(main), AchievementsActivity.class);
        awaitDialogWith("Achievement earned: Tapper");
        assertOnMyAchievements(achievements);
    }

    @Test
    public void awardTapWhenSignedOutAsksToSignInThenShowsTheMessage() throws Exception {
        String email = Backend.uniqueEmail("tapper");
        Backend.createUser(email, "secret", "tap" + System.nanoTime() % 1000000, true);
        MainActivity main = tap("Achievement earned: Late tapper", true);
        Intent signIn = awaitStarted(main);
        // check set to 1 marks the sign-in the award tap asks for; the default -1 would mark it
        // absent.
        assertEquals(1, signIn.getIntExtra("check", -1));

        AuthenticateActivity screen = open(signIn, AuthenticateActivity.class);
        // After sign-in the achievements screen follows directly, carrying the message on to its
        // dialog.
        AchievementsActivity achievements = open(signIn(screen, email), AchievementsActivity.class);
        awaitDialogWith("Achievement earned: Late tapper");
        assertOnMyAchievements(achievements);
    }

    @Test
    public void plainTapShowsItsMessageOnTheMainScreen() throws Exception {
        tap("You have entered an event area.", false);
        awaitDialogWith("You have entered an event area.");
    }
}
