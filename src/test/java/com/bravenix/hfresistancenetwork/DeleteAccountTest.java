/*
 * Opens the delete-account screen from edit profile for a freshly logged-in user, then types a
 * password and presses delete. Refused passwords leave the account able to log in; the right one,
 * after a confirm dialog, removes the user at the backend and shows the deleted view, and a tap on
 * it leads to the walkthrough.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A16: deleting the account from the edit-profile screen. */
public class DeleteAccountTest extends AppTestCase {
    private String email;
    private DeleteAccountActivity screen;

    @Before
    public void openDeleteAccount() throws Exception {
        email = Backend.uniqueEmail("delete");
        logIn(email);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.btn_delete_Account).performClick();
        screen = open(awaitStarted(edit), DeleteAccountActivity.class);
    }

    @Test
    public void shortAndWrongPasswordsAreRefused() throws Exception {
        type(screen, R.id.edtPsswd, "abc");
        assertAlert("Invalid password", alertAfter(screen, R.id.btnDelete));
        type(screen, R.id.edtPsswd, "wrong-secret");
        assertAlert("Wrong password", alertAfter(screen, R.id.btnDelete));
        // Neither refusal touched the account: its password still logs in.
        assertTrue(Backend.logInWorks(email, "secret"));
    }

    @Test
    public void deletingRemovesTheUserAndLetsTheNextUserEarnTheAwards() throws Exception {
        type(screen, R.id.edtPsswd, "secret");
        screen.findViewById(R.id.btnDelete).performClick();
        Dialog confirm = awaitDialog();
        assertAlert("Delete account", textOf(confirm));
        // The deletion runs only after the confirm dialog's Delete button, not on the first click.
        press(confirm, "Delete");

        idleUntil("the deleted view", () -> screen.findViewById(R.id.ll_deleted).isShown());
        assertNull(Backend.user(email));
        // Tapping the content view is what leaves the deleted screen for the walkthrough.
        screen.findViewById(R.id.content).performClick();
        assertEquals(WalkthroughActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());

        // The next user's sign-in award, which the deleted user's leftovers on the device would withhold.
        assertEquals(1, Backend.earned(logIn()));
    }
}
