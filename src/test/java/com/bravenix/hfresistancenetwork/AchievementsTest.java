/*
 * Robolectric tests of the achievements screen against a backend that each test seeds through the
 * Backend helper with awards, localizations and earned-award records under unique names. Most
 * tests reach the screen the way a user does, through the main screen's tab strip. Others build
 * AchievementsActivity directly once the user state is set. cards turns every adapter position
 * into a "title date" string, and indexOf finds a card by its title. Those strings let the tests
 * assert on order, presence and absence without depending on which cards are laid out on screen.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A10: the achievements screen that the main screen's Achievements tab opens: Available, My and the info. */
public class AchievementsTest extends AppTestCase {

    /**
     * Opens the main screen and waits until its sliding tabs exist. It then clicks the
     * Achievements tab and opens the activity from the intent that the click started.
     */
    static AchievementsActivity openAchievements() throws Exception {
        MainActivity main = openMain();
        idleUntil("the tabs", () -> main.findViewById(R.id.sliding_tabs) != null);
        // The sliding tabs view's first child is the strip that holds one view per tab, so child 1
        // is the second tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        return open(awaitStarted(main), AchievementsActivity.class);
    }

    /** The list of the tab shown, once it has cards (or says why it has none). */
    static RecyclerView awardList(final AchievementsActivity screen) throws Exception {
        idleUntil("the awards", () -> screen.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildCount() > 0);
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /** Each card's front, as the list's adapter binds it: title and date. */
    static List<String> cards(RecyclerView list) {
        // Reads every position from the adapter rather than the laid-out children, so cards
        // scrolled off screen are included too. Each position is bound into a fresh holder, which
        // leaves the list's own views untouched.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> cards = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // A card titled "Viewer" whose date text is "D" yields "Viewer D", which is the form
            // indexOf searches.
            cards.add(((TextView) holder.itemView.findViewById(R.id.txtTitle1)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.award_date1)).getText());
        }
        return cards;
    }

    static int indexOf(List<String> cards, String title) {
        for (int i = 0; i < cards.size(); i++) {
            // Matching on the title followed by a space keeps "Recruit" from matching a card
            // titled "Recruiter ...". An absent title gives -1, which the assertions rely on.
            if (cards.get(i).startsWith(title + " ")) {
                return i;
            }
        }
        return -1;
    }

    static void showTab(AchievementsActivity screen, int index) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    @Test
    public void availableListsActiveAwardsNewestFirstWithoutEarnedOnes() throws Exception {
        // Both twin awards get the same activation date, so the test checks that awards with equal
        // dates are both listed.
        JSONObject sameTime = Backend.date(-2);
        // The nanoTime suffix keeps the names unique, so cards left on the backend by earlier runs
        // cannot satisfy the checks.
        String twin = "Twin " + System.nanoTime();
        for (String name : new String[] {twin + " A", twin + " B"}) {
            String id = Backend.call("POST", "classes/HFTRAward", new JSONObject().put("type", "TWIN")
                    .put("dateActivated", sameTime)).getString("objectId");
            Backend.call("POST", "classes/HFTRAwardLocalization", new JSONObject().put("language", "en")
                    .put("associatedAward", Backend.pointer("HFTRAward", id)).put("name", name).put("description", name));
        }
        logIn();

        final RecyclerView list = awardList(openAchievements());
        // After logging in, the list is read only once the already-earned "Reporting in" card has
        // left Available.
        idleUntil("the earned award to leave the list", () -> indexOf(cards(list), "Reporting in") < 0);
        List<String> cards = cards(list);
        assertTrue(cards.toString(), indexOf(cards, "Viewer") < indexOf(cards, "Messenger"));
        assertTrue(cards.toString(), indexOf(cards, "Messenger") < indexOf(cards, "Recruit"));
        assertTrue(cards.toString(), indexOf(cards, twin + " A") >= 0 && indexOf(cards, twin + " B") >= 0);
        assertEquals(cards.toString(), -1, indexOf(cards, "Coming soon"));
        assertEquals(cards.toString(), -1, indexOf(cards, "Early bird"));

        // Clicking the first laid-out card flips its ViewFlipper to the back (child 1), and a
        // second click flips it back to the front (child 0).
        View card = list.getChildAt(0);
        ViewFlipper flipper = (ViewFlipper) card.findViewById(R.id.viewFlipper);
        card.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        card.performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    /**
     * Runs the same reuse check twice: first on the Available tab, then, after logging in and
     * posting earned records for both new awards, on the My tab.
     */
    @Test
    public void aReusedCardGetsNoImageOfTheAwardItShowedBefore() throws Exception {
        String late = "Late image " + System.nanoTime(), plain = "Plain " + System.nanoTime();
        String lateId = Backend.createAward("LATE_IMAGE", late);
        Backend.createAward("PLAIN", plain);
        assertReusedCardKeepsItsImage(awardList(openAchievements()), late, lateId, plain);

        String user = logIn();
        late = "Late earned " + System.nanoTime();
        plain = "Plain earned " + System.nanoTime();
        lateId = Backend.createAward("LATE_IMAGE", late);
        for (String id : new String[] {lateId, Backend.createAward("PLAIN", plain)}) {
            Backend.call("POST", "classes/HFTRUserEarnedAward", new JSONObject().put("associatedUser",
                    Backend.pointer("_User", user)).put("associatedAward", Backend.pointer("HFTRAward", id)));
        }
        // Clearing the my-awards fetch entry before the new screen is built lets its My tab load
        // the two earned records posted just above.
        HomefrontApi.getInstance(context()).clearLastFetch(HomefrontApi.LAST_FETCH_MY_AWARDS);
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
        showTab(screen, 1);
        assertReusedCardKeepsItsImage(awardList(screen), late, lateId, plain);
    }

    /**
     * Binds a card to the late award, which meanwhile gets an image on the server, and at once reuses it for the
     * plain one, as scrolling does: the late award's fetched image must not reach the plain award's card.
     */
    static void assertReusedCardKeepsItsImage(final RecyclerView list, final String late, String lateId,
            final String plain) throws Exception {
        // Waits until both awards are in the list, then snapshots the card order so their
        // positions can be bound below.
        idleUntil("both awards", () -> indexOf(cards(list), late) >= 0 && indexOf(cards(list), plain) >= 0);
        List<String> cards = cards(list);
        letRun(2); // the cards' own fetches of the awards end before the late one gets its image
        // Copies the image of the first REGISTER award onto the late award, so the late award
        // gains an image only after the cards' first fetches.
        JSONObject image = Backend.find("HFTRAward", new JSONObject().put("type", "REGISTER")).getJSONObject(0)
                .getJSONObject("image");
        Backend.call("PUT", "classes/HFTRAward/" + lateId, new JSONObject().put("image", image));

        RecyclerView.Adapter adapter = list.getAdapter();
        // A single holder of view type 0 is bound to the late award and then at once to the plain
        // one, as recycling during a scroll would do.
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(card, indexOf(cards, late));
        adapter.bindViewHolder(card, indexOf(cards, plain));
        ImageView thumb = (ImageView) card.itemView.findViewById(R.id.imgThumb1);
        Drawable shown = thumb.getDrawable();
        letRun(5);
        // assertSame checks object identity, so any drawable set after the rebind fails, even one
        // that looks the same.
        assertSame(shown, thumb.getDrawable());
    }

    @Test
    public void availableSaysAllEarnedWhenNoneAreLeft() throws Exception {
        // The expected message is read from the app's resources rather than written as a literal,
        // so the check holds under the Italian default locale.
        Locale.setDefault(Locale.ITALY);
        final AchievementsActivity screen = openAchievements();
        idleUntil("the empty list", () -> screen.findViewById(R.id.txtEmptyMsg) != null
                && screen.findViewById(R.id.txtEmptyMsg).isShown());
        assertEquals(context().getString(R.string.all_awards_earned),
                ((TextView) screen.findViewById(R.id.txtEmptyMsg)).getText().toString());
    }

    @Test
    public void myAchievementsListEarnedAwardsWithTheirDates() throws Exception {
        logIn();
        AchievementsActivity screen = openAchievements();
        showTab(screen, 1);

        List<String> cards = cards(awardList(screen));
        // The date is formatted in English as weekday, day, month name and year. The first My card
        // must be "Reporting in" with its earned date built from today.
        String today = new java.text.SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH).format(new Date());
        assertEquals("Reporting in \\ Earned " + today, cards.get(0));
    }

    @Test
    public void myAchievementsNeedAVerifiedSignedInUser() throws Exception {
        AchievementsActivity loggedOut = openAchievements();
        showTab(loggedOut, 1);
        // While logged out, the My tab must ask the user to sign in. Pressing "Sign in" must start
        // AuthenticateActivity with the extra "check" set to 1.
        Dialog ask = awaitDialog();
        assertAlert("Sign in required", textOf(ask));
        press(ask, "Sign in");
        Intent signIn = awaitStarted(loggedOut);
        assertEquals(AuthenticateActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(1, signIn.getIntExtra("check", -1));

        // Signs up a fresh user with a unique email. The username is "unver" plus at most six
        // digits, taken from the nanoTime remainder. The screen is built only once this user has a
        // server objectId.
        HomefrontApi.getInstance(context()).signUp("Ann", "Tester", "unver" + System.nanoTime() % 1000000, "secret",
                "us", "Male", Backend.uniqueEmail("unverified"), new Date(0), false);
        idleUntil("the sign-up", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
        final AchievementsActivity unverified = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
        showTab(unverified, 1);
        idleUntil("the message", () -> unverified.findViewById(R.id.txtEmptyMsg).isShown());
        assertEquals(context().getString(R.string.email_not_verified),
                ((TextView) unverified.findViewById(R.id.txtEmptyMsg)).getText().toString());
    }

    @Test
    public void turningTheScreenKeepsOneSetOfTabsAndReleasesTheOldLists() throws Exception {
        logIn();
        awaitConfig();
        ActivityController<AchievementsActivity> screen = Robolectric.buildActivity(AchievementsActivity.class).setup();
        screen.get().achievements.showMerits();
        // The list fragments are copied before the turn, so the old instances can still be checked
        // after the activity is recreated.
        List<Fragment> lists = new ArrayList<Fragment>(screen.get().achievements.getChildFragmentManager().getFragments());
        // After the turn, the recreated screen must hold exactly one set of tabs, and none of the
        // pre-turn lists may stay registered on the event bus.
        assertEquals(1, fragmentsIn(turn(screen).get()));
        assertOffTheEventBus(lists);
    }

    @Test
    public void infoButtonExplainsTheAwardsAndLinkingWhenTheConfigSays() throws Exception {
        AchievementsActivity screen = openAchievements();
        screen.findViewById(R.id.info_bttn).performClick();
        Dialog info = awaitDialog();
        assertAlert("Earn achievements by", textOf(info));
        assertAlert("Link a game account", textOf(info));
        info.dismiss();

        // With linkAccountVisible set to false in the config, the info dialog reopened on the same
        // screen must leave out the account-linking section.
        useConfig("{\"linkAccountVisible\": false}");
        screen.findViewById(R.id.info_bttn).performClick();
        assertFalse(textOf(awaitDialog()).contains("Link a game account"));
    }
}
