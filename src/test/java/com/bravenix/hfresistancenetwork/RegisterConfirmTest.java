/*
 * Signs up an unverified user through HomefrontApi and waits until the server has given it an
 * object id. It then opens RegisterConfirmActivity, presses skip, and expects MainActivity to
 * start with no current user left.
 */
package com.bravenix.hfresistancenetwork;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A6: after sign-up, skip on the confirmation logs the unverified user out and opens the main screen. */
public class RegisterConfirmTest extends AppTestCase {

    @Test
    public void skipLogsOutAndOpensTheMainScreen() throws Exception {
        // nanoTime modulo 1000000 gives up to six digits, so each run's nickname differs.
        HomefrontApi.getInstance(context()).signUp("Ann", "Tester", "skip" + System.nanoTime() % 1000000, "secret",
                "us", "Female", Backend.uniqueEmail("skip"), new Date(0), false);
        idleUntil("the sign-up", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);

        RegisterConfirmActivity screen = Robolectric.buildActivity(RegisterConfirmActivity.class).setup().get();
        screen.findViewById(R.id.btn_skip).performClick();

        assertEquals(MainActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }
}
