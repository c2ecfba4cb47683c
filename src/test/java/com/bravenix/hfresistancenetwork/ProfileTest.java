/*
 * Tests the main screen's Profile tab. profile() finds the tab's page, and each test builds on it.
 * The first seeds a user's country, birth date and Xbox id on the backend, checks the shown
 * details, and follows the PSN link prompt to a browser intent. The second detaches and reattaches
 * every child page, destroys the activity, and checks that the pages have left the event bus. The
 * third checks the signed-out and unverified states.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** A13: the main screen's Profile tab. */
public class ProfileTest extends AppTestCase {

    /** The Profile tab's view, once the main screen has laid its pages out. */
    static View profile(final MainActivity main) throws Exception {
        // The pages are laid out after the activity starts, so findViewById would return null
        // without this wait.
        idleUntil("the profile", () -> main.findViewById(R.id.ll_profile) != null);
        View page = main.findViewById(R.id.ll_profile);
        // Walks up from ll_profile until an ancestor also holds txtEmptyMsg; that ancestor is the
        // whole page, so the loop relies on such an ancestor existing.
        while (page.findViewById(R.id.txtEmptyMsg) == null) {
            page = (View) page.getParent();
        }
        return page;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsAndOpensTheAccountLinkPage() throws Exception {
        String email = Backend.uniqueEmail("profile");
        String id = logIn(email);
        // Writes the fields straight to the backend, and fetch() then refreshes the cached current
        // user, so the screen opened next reads them.
        Backend.call("PUT", "classes/_User/" + id, new JSONObject().put("country", "DE").put("dob", Backend.date(-10000))
                .put("platformXboxAccountId", "xbox-1"));
        ParseUser.getCurrentUser().fetch();
        MainActivity main = openMain();
        final View page = profile(main);
        // The details fill in after loading, so this waits for the country before checking
        // anything.
        idleUntil("the details", () -> text(page, R.id.tv_country).length() > 0);

        assertEquals("Test User", text(page, R.id.tv_name));
        // The stored code "DE" is shown by its country name.
        assertEquals("Germany", text(page, R.id.tv_country));
        assertEquals(email, text(page, R.id.tv_email));
        // Matches Backend.date(-10000) as 10000 days back; the L keeps 10000 * 86400000 =
        // 864,000,000,000 ms from overflowing int.
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yy").format(new Date(System.currentTimeMillis() - 10000 * 86400000L)),
                text(page, R.id.tv_dateofbirth));
        // Only an Xbox id was stored, so Xbox reads Linked and PSN reads Not linked.
        assertEquals("Linked", text(page, R.id.link_xbox));
        assertEquals("Not linked", text(page, R.id.link_psn));

        page.findViewById(R.id.link_psn_wrapper).performClick();
        Dialog ask = awaitDialog();
        press(ask, "Open");
        Intent browser = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The username parameter is the part of the e-mail before the @.
        assertEquals("http://127.0.0.1:1337/news/link-account.html?username=" + email.split("@")[0] + "&domain=example.com",
                browser.getDataString());
    }

    @Test
    public void pagesSurviveTheirViewsBeingRebuiltAndLeaveTheEventBusWhenClosed() throws Exception {
        logIn();
        awaitConfig();
        // Keeps the controller so the activity can be destroyed at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        profile(main.get());
        FragmentManager pages = main.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment)
                .getChildFragmentManager();
        // A copy, so the loop and the final check use the pages that existed before the detaches
        // and the destroy.
        List<Fragment> shown = new ArrayList<Fragment>(pages.getFragments());
        for (Fragment page : shown) {
            // commitNow makes each detach and attach happen at once, so every page's view is torn
            // down and rebuilt before the next page.
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
        }
        main.destroy();
        assertOffTheEventBus(shown);
    }

    @Test
    public void unverifiedUsersAreToldWhyAndSignedOutOnesAskedToSignIn() throws Exception {
        MainActivity signedOut = openMain();
        View page = profile(signedOut);
        // Signed out, the profile content is hidden, and the sign-in tabs sit in rl_profile.
        assertEquals(View.GONE, page.findViewById(R.id.ll_profile).getVisibility());
        assertNotNull(page.findViewById(R.id.rl_profile).findViewById(android.R.id.tabhost));

        HomefrontApi.getInstance(context()).signUp("Ann", "Tester", "unver" + System.nanoTime() % 1000000, "secret",
                "us", "Male", Backend.uniqueEmail("unverified"), new Date(0), false);
        // An object id appears only after the server has saved the new user.
        idleUntil("the sign-up", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
        final View unverified = profile(openMain());
        idleUntil("the message", () -> unverified.findViewById(R.id.txtEmptyMsg).isShown());
        assertEquals(context().getString(R.string.email_not_verified), text(unverified, R.id.txtEmptyMsg));
        assertFalse(unverified.findViewById(R.id.ll_content).isShown());
    }
}
