/*
 * Each test starts on AuthenticateActivity, reached through the walkthrough's sign-up button
 * before the test runs. fill() types every form field and ticks the terms box, so each submit
 * differs only in its arguments. The tests cover form and server refusals, the birth-date limit,
 * and a full registration. That registration is checked on the backend, then the mailed link is
 * opened and the new user signs in.
 */
package com.bravenix.hfresistancenetwork;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A3: sign up from the walkthrough's sign-up button, then sign in once the mailed link is opened. */
public class RegisterTest extends AppTestCase {
    private AuthenticateActivity screen;

    @Before
    public void openRegister() throws Exception {
        screen = fromWalkthrough(R.id.btn_signup, AuthenticateActivity.class);
    }

    /**
     * Overwrites every field on each call, so a later call in the same test replaces the earlier
     * entries.
     */
    private void fill(String nickname, String email, String reEmail, String password, String rePassword) {
        type(screen, R.id.first_name, "Ann");
        type(screen, R.id.last_name, "Tester");
        type(screen, R.id.nickname, nickname);
        type(screen, R.id.dob, "01/31/1990");
        type(screen, R.id.email_signup, email);
        type(screen, R.id.reenter_email, reEmail);
        type(screen, R.id.password_signup, password);
        type(screen, R.id.reenter_pass, rePassword);
        ((CheckBox) screen.findViewById(R.id.cb_accept_terms)).setChecked(true);
    }

    @Test
    public void formChecksAndServerRefusalsShowTheirMessages() throws Exception {
        String taken = Backend.uniqueEmail("taken");
        String takenNickname = "nick" + System.nanoTime() % 1000000;
        // Created first so that its nickname and e-mail are already taken when the form is sent.
        Backend.createUser(taken, "secret", takenNickname, false);
        String email = Backend.uniqueEmail("ann");

        // Each submit carries one fault: here the three-letter password.
        fill("annie" + System.nanoTime() % 1000000, email, email, "abc", "abc");
        assertAlert("Password too short", alertAfter(screen, R.id.btn_register));
        fill("annie", email, "other" + email, "secret", "secret");
        assertAlert("E-mail addresses do not match", alertAfter(screen, R.id.btn_register));
        fill(takenNickname, email, email, "secret", "secret");
        assertAlert("Nickname taken", alertAfter(screen, R.id.btn_register));
        // A fresh nickname with the taken e-mail, so only the address is refused.
        fill("other" + System.nanoTime() % 1000000, taken, taken, "secret", "secret");
        assertAlert("E-mail already in use", alertAfter(screen, R.id.btn_register));
    }

    @Test
    public void birthDateInTheUnitedStatesMustBeAtLeastEighteenYearsBack() throws Exception {
        ((Spinner) screen.findViewById(R.id.country)).setSelection(0);
        // An ACTION_UP touch at (0, 0) on the date field, handed to the shared check as the action
        // it runs.
        assertEighteenYearsBackIsTheYoungestBirthDate(screen, () -> screen.findViewById(R.id.dob)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
    }

    @Test
    public void goodFormCreatesTheUserWhoSignsInAfterOpeningTheMailedLink() throws Exception {
        // The mixed-case address is later expected lowercased as both username and e-mail.
        String email = Backend.uniqueEmail("Ann.Mixed");
        // A trailing space, as a keyboard's suggestion leaves it, is not part of the address or password.
        fill("ann" + System.nanoTime() % 1000000, email + " ", email, "secret ", "secret");
        ((Spinner) screen.findViewById(R.id.country)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.gender)).setSelection(1);
        ((CheckBox) screen.findViewById(R.id.cb_updates)).setChecked(true);
        screen.findViewById(R.id.btn_register).performClick();

        // The confirmation screen starts from the intent the form fired and shows the first and
        // last names joined.
        RegisterConfirmActivity confirm = open(awaitStarted(screen), RegisterConfirmActivity.class);
        assertEquals("Ann Tester", ((TextView) confirm.findViewById(R.id.txtName)).getText().toString());

        JSONObject user = Backend.user(email.toLowerCase());
        assertEquals(email.toLowerCase(), user.getString("username"));
        assertEquals("Ann", user.getString("firstname"));
        assertEquals("Tester", user.getString("lastname"));
        // Country selection 2 is stored as "GB" and gender selection 1 as "Female".
        assertEquals("GB", user.getString("country"));
        assertEquals("Female", user.getString("gender"));
        assertEquals(true, user.getBoolean("isSubscribedToNewsletter"));
        assertEquals("HFTR", user.getString("registeredFromGame"));
        // The date typed in month/day/year order is stored as an ISO date beginning
        // year-month-day.
        assertTrue(user.getJSONObject("dob").getString("iso").startsWith("1990-01-31"));

        // Opened before skipping, so the sign-in below finds a verified account.
        openVerificationMail(email.toLowerCase());
        confirm.findViewById(R.id.btn_skip).performClick();
        awaitStarted(confirm);
        assertEquals(MainActivity.class.getName(), signIn(email.toLowerCase()).getComponent().getClassName());
        assertEquals(email.toLowerCase(), ParseUser.getCurrentUser().getEmail());
    }
}
