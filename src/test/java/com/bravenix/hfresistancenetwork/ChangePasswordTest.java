/*
 * Opens the change-password screen from edit profile for a freshly logged-in user whose password
 * is secret, then fills the three password fields and presses save. One test walks the refusals in
 * order, each with its own alert, and the other saves a new password and checks at the backend
 * which password now logs in.
 */
package com.bravenix.hfresistancenetwork;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A15: changing the password from the edit-profile screen. */
public class ChangePasswordTest extends AppTestCase {
    private String email;
    private ChangePasswordActivity screen;

    @Before
    public void openChangePassword() throws Exception {
        email = Backend.uniqueEmail("password");
        logIn(email);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.txt_change_pass).performClick();
        screen = open(awaitStarted(edit), ChangePasswordActivity.class);
    }

    /**
     * Each call overwrites all three fields, so every check starts from exactly the values given
     * here.
     */
    private void fill(String current, String next, String again) {
        type(screen, R.id.current_password, current);
        type(screen, R.id.new_password, next);
        type(screen, R.id.reenter_pass, again);
    }

    @Test
    public void checksAndAWrongCurrentPasswordShowTheirMessages() throws Exception {
        fill("", "better", "better");
        assertAlert("Current password missing", alertAfter(screen, R.id.btn_save));
        fill("secret", "abc", "abc");
        assertAlert("Password too short", alertAfter(screen, R.id.btn_save));
        fill("secret", "better", "bettor");
        assertAlert("Passwords do not match", alertAfter(screen, R.id.btn_save));
        fill("secret", "secret", "secret");
        assertAlert("Same password", alertAfter(screen, R.id.btn_save));
        fill("wrong-secret", "better", "better");
        assertAlert("Wrong current password", alertAfter(screen, R.id.btn_save));
    }

    @Test
    public void newPasswordReplacesTheOldOne() throws Exception {
        // The first entry carries a trailing space and the re-entry does not; the test expects
        // them to match and the log-in with the unspaced value to work.
        fill("secret", "better ", "better");
        screen.findViewById(R.id.btn_save).performClick();
        idleUntil("the change", screen::isFinishing);
        assertTrue(Backend.logInWorks(email, "better"));
        assertFalse(Backend.logInWorks(email, "secret"));
    }
}
