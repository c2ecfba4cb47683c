/*
 * Drives the edit-profile screen opened from the Profile tab. The first test fills every field,
 * saves, reads the user record back through the backend's REST call and checks each stored value,
 * then tries a nickname another user holds and expects a refusal that leaves the current nickname
 * alone. The others check the youngest birth date the picker allows, and an e-mail change that
 * passes through a confirm screen, a log-out and the mailed link before the new address signs in.
 */
package com.bravenix.hfresistancenetwork;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A14: editing the profile from the Profile tab, and a changed e-mail that needs confirming. */
public class EditProfileTest extends AppTestCase {

    /**
     * Needs the main screen already showing its Profile tab; returns the edit screen its button
     * started.
     */
    private static EditProfileActivity openEdit(MainActivity main) throws Exception {
        ProfileTest.profile(main).findViewById(R.id.btn_editProfile).performClick();
        return open(awaitStarted(main), EditProfileActivity.class);
    }

    @Test
    public void savesEveryFieldAndRefusesATakenNickname() throws Exception {
        // The remainder keeps at most six digits, giving a short nickname unlikely to collide with
        // earlier runs.
        String taken = "taken" + System.nanoTime() % 1000000;
        Backend.createUser(Backend.uniqueEmail("other"), "secret", taken, true);
        String email = Backend.uniqueEmail("edit");
        String id = logIn(email);
        MainActivity main = openMain();
        EditProfileActivity edit = openEdit(main);
        assertEquals("Test", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());

        String nickname = "edited" + System.nanoTime() % 1000000;
        type(edit, R.id.first_name, "Bea");
        type(edit, R.id.last_name, "Editor");
        type(edit, R.id.nickname, nickname);
        type(edit, R.id.dob, "02/28/1985");
        ((Spinner) edit.findViewById(R.id.country)).setSelection(4);
        ((Spinner) edit.findViewById(R.id.gender)).setSelection(1);
        ((CheckBox) edit.findViewById(R.id.cb_updates)).setChecked(true);
        // The spinners sit at index 4 and 1, which the backend must store as DE and Female, as the
        // checks after the save expect.
        edit.findViewById(R.id.btn_save).performClick();
        // edit is assigned again further down, so it is not effectively final and the method
        // reference needs this final copy.
        final EditProfileActivity saving = edit;
        idleUntil("the save", saving::isFinishing);

        JSONObject user = Backend.call("GET", "classes/_User/" + id, null);
        assertEquals("Bea", user.getString("firstname"));
        assertEquals("Editor", user.getString("lastname"));
        assertEquals(nickname, user.getString("nickname"));
        // The prefix passes any day from the 20th to the 29th, so the check does not hang on the
        // exact day the stored instant falls on.
        assertTrue(user.getJSONObject("dob").getString("iso").startsWith("1985-02-2"));
        assertEquals("DE", user.getString("country"));
        assertEquals("Female", user.getString("gender"));
        assertEquals(true, user.getBoolean("isSubscribedToNewsletter"));
        assertEquals(email, user.getString("email"));

        edit = openEdit(main);
        type(edit, R.id.nickname, taken);
        assertAlert("Nickname taken", alertAfter(edit, R.id.btn_save));
        // The refused save leaves the signed-in user's nickname as the earlier save set it.
        assertEquals(nickname, ParseUser.getCurrentUser().getString("nickname"));
    }

    @Test
    public void birthDateMustBeAtLeastEighteenYearsBack() throws Exception {
        logIn();
        final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEighteenYearsBackIsTheYoungestBirthDate(edit, () -> edit.findViewById(R.id.dob).performClick());
    }

    @Test
    public void changedEmailIsConfirmedByLoggingOutAndOpeningTheMailedLink() throws Exception {
        logIn();
        MainActivity main = openMain();
        EditProfileActivity edit = openEdit(main);
        String email = Backend.uniqueEmail("changed");
        type(edit, R.id.dob, "02/28/1985");
        type(edit, R.id.email_signup, email);
        type(edit, R.id.reenter_email, email);
        edit.findViewById(R.id.btn_save).performClick();

        ChangeEmailConfirmActivity confirm = open(awaitStarted(edit), ChangeEmailConfirmActivity.class);
        // The backend username already holds the new address before it is confirmed.
        assertEquals(email, Backend.user(email).getString("username"));
        confirm.findViewById(R.id.btn_skip).performClick();
        assertEquals(WalkthroughActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());

        openVerificationMail(email);
        assertEquals(MainActivity.class.getName(), signIn(email).getComponent().getClassName());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }
}
