/*
 * Checks that a sign-up earns one award and a later verified sign-in earns a second. Each award
 * posts a notification titled "Homefront Achievement", and a repeat sign-in earns nothing more. A
 * second test checks that a log-in posts no notification when notifications are off. Both drive
 * HomefrontApi and the sign-in screen while polling the backend's earned-award count and
 * Robolectric's shadow notification manager.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A11: sign-up and sign-in grant their awards once, with a notification and the message on the open screen. */
public class AppEventAwardsTest extends AppTestCase {

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Title and text must both match on the same notification, so an achievement with other text
     * does not count.
     */
    private static boolean notified(String text) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if ("Homefront Achievement".equals(shadowOf(notification).getContentTitle().toString())
                    && text.equals(shadowOf(notification).getContentText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signUpAndSignInGrantTheirAwardsOnce() throws Exception {
        final String email = Backend.uniqueEmail("events");
        // The nickname takes nanoTime modulo 1000000, so nanoTime 12345678901 gives
        // "events678901".
        HomefrontApi.getInstance(context()).signUp("Ann", "Tester", "events" + System.nanoTime() % 1000000, "secret",
                "us", "Female", email, new Date(0), false);
        // Waits for the objectId as well, since the award counts below need it.
        idleUntil("the sign-up", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
        final String user = ParseUser.getCurrentUser().getObjectId();
        idleUntil("the register award", () -> Backend.earned(user) == 1);
        idleUntil("its notification", () -> notified("Achievement earned: Recruit"));

        HomefrontApi.getInstance(context()).logout();
        idleUntil("the logout", () -> ParseUser.getCurrentUser() == null);
        // Marks the new address verified with the master key, so the sign-in below is made by a
        // verified user.
        Backend.verify(email);
        signIn(email);
        idleUntil("the sign-in award", () -> Backend.earned(user) == 2);
        idleUntil("its notification", () -> notified("Achievement earned: Reporting in"));
        awaitDialogWith("Achievement earned: Reporting in");

        HomefrontApi.getInstance(context()).logout();
        idleUntil("the logout", () -> ParseUser.getCurrentUser() == null);
        signIn(email);
        // Gives a wrongly repeated award three seconds to appear; a count still at 2 shows the
        // second sign-in earned nothing.
        letRun(3);
        assertEquals(2, Backend.earned(user));
    }

    @Test
    public void notificationsOffPostNone() throws Exception {
        // Set before logIn, so the award that logIn waits for is earned with notifications already
        // off.
        HomefrontApi.getInstance(context()).setNotifications(false);
        logIn();
        letRun(1);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
