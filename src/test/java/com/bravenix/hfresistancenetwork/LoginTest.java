/*
 * Opens the sign-in screen from the walkthrough for a user created unverified with password
 * secret. The refusals come before verification; once verified, the same user signs in with the
 * address in upper case plus a trailing space and reaches the main screen.
 */
package com.bravenix.hfresistancenetwork;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A4: log in from the walkthrough's sign-in button. */
public class LoginTest extends AppTestCase {
    private AuthenticateActivity screen;
    private String email;

    @Before
    public void openSignIn() throws Exception {
        email = Backend.uniqueEmail("login");
        // The last argument leaves the e-mail unverified, which the refusal test relies on.
        Backend.createUser(email, "secret", "login" + System.nanoTime() % 1000000, false);
        screen = fromWalkthrough(R.id.btn_signin, AuthenticateActivity.class);
    }

    @Test
    public void wrongPasswordAndUnverifiedEmailAreRefused() throws Exception {
        type(screen, R.id.email, email);
        type(screen, R.id.password, "wrong-secret");
        assertAlert("Wrong e-mail or password", alertAfter(screen, R.id.btn_signin));

        type(screen, R.id.password, "secret");
        assertAlert("E-mail not verified", alertAfter(screen, R.id.btn_signin));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void turningTheScreenKeepsOneSignInForm() {
        // The form is counted after a turn, so the re-created screen must not add a second
        // fragment.
        assertEquals(1, fragmentsIn(turn(Robolectric.buildActivity(AuthenticateActivity.class).setup()).get()));
    }

    @Test
    public void verifiedUserReachesTheMainScreen() throws Exception {
        Backend.verify(email);
        assertEquals(MainActivity.class.getName(), signIn(screen, email.toUpperCase() + " ").getComponent().getClassName());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }
}
