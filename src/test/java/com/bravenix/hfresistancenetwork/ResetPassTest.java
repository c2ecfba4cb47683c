/*
 * Reaches ResetPassActivity through the walkthrough's sign-in button and the txtPassword link. It
 * checks an empty address, an unregistered one, and a registered one, which gets a reset mail and
 * closes the screen.
 */
package com.bravenix.hfresistancenetwork;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** A5: reset the password from the sign-in tab's link. */
public class ResetPassTest extends AppTestCase {
    private ResetPassActivity screen;

    @Before
    public void openReset() throws Exception {
        AuthenticateActivity signIn = fromWalkthrough(R.id.btn_signin, AuthenticateActivity.class);
        // txtPassword acts as the reset link; clicking it starts the activity opened next.
        signIn.findViewById(R.id.txtPassword).performClick();
        screen = open(awaitStarted(signIn), ResetPassActivity.class);
    }

    @Test
    public void emptyAndUnknownEmailsAreRefused() throws Exception {
        assertAlert("E-mail missing", alertAfter(screen, R.id.btn_resetpass));
        type(screen, R.id.email, Backend.uniqueEmail("nobody"));
        assertAlert("E-mail not registered", alertAfter(screen, R.id.btn_resetpass));
    }

    @Test
    public void knownEmailGetsAResetMail() throws Exception {
        final String email = Backend.uniqueEmail("forgot");
        Backend.createUser(email, "secret", "forgot" + System.nanoTime() % 1000000, true);
        type(screen, R.id.email, email);

        assertAlert("E-mail sent", alertAfter(screen, R.id.btn_resetpass));
        assertTrue(screen.isFinishing());
        // The mail counts as sent when exactly one password-reset link exists for the address.
        idleUntil("the reset mail", () -> Backend.links(email, "request_password_reset").size() == 1);
    }
}
