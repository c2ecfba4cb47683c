/*
 * Covers the More page of the main screen and the push subscription made at start. Helpers open
 * the main screen and wait for the page's sign-out row, and read the installation's channels back
 * from the backend by this device's installation id. Tests check the channel list, the share
 * chooser and its award, the confirm dialog before each outside link, the notifications switch,
 * and the sign-out row, which turns into a sign-in row once signed out.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A17 and A20: the main screen's More page, and the push subscription the start makes. */
public class MoreTest extends AppTestCase {

    private static MainActivity openMore() throws Exception {
        final MainActivity main = openMain();
        idleUntil("the More page", () -> main.findViewById(R.id.txtSignOut) != null);
        return main;
    }

    /**
     * While the backend has no installation with this id, an empty array is returned, so waiting
     * callers see no channels rather than an index error.
     */
    private static JSONArray channels() throws Exception {
        JSONArray found = Backend.find("_Installation", new JSONObject()
                .put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()));
        return found.length() == 0 ? new JSONArray() : found.getJSONObject(0).optJSONArray("channels");
    }

    @Test
    public void startSubscribesTheInstallationToTheBroadcastAndGlobalChannels() throws Exception {
        openMain();
        // Either order of the empty broadcast channel and global is accepted.
        idleUntil("both channels", () -> channels().toString().equals("[\"\",\"global\"]")
                || channels().toString().equals("[\"global\",\"\"]"));
        assertEquals("android", Backend.find("_Installation", new JSONObject().put("installationId",
                ParseInstallation.getCurrentInstallation().getInstallationId())).getJSONObject(0).getString("deviceType"));
    }

    @Test
    public void shareGrantsItsAwardAndEachLinkAsksThenOpens() throws Exception {
        final String user = logIn();
        final String award = Backend.awardNamed("Messenger");
        MainActivity main = openMore();
        main.findViewById(R.id.txtShare).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The share goes out as a chooser started for a result with request code 120; the wrapped
        // intent carries the app's share text.
        assertEquals(120, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context().getString(R.string.share_app_body_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Returning RESULT_OK for the chooser is what grants the share award.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idleUntil("the share award", () -> Backend.earned(user, award) == 1);

        // Each pair is an R.id field name and the page name its link must open.
        String[][] links = {{"txtPreOrder", "pre-order"}, {"txtForum", "forum"}, {"txtVideos", "video"},
                {"txtPhotos", "photo"}, {"txtTermsService", "terms"}};
        for (String[] link : links) {
            // Reflection turns the name into the id; the field is static, so no instance is
            // passed.
            main.findViewById(R.id.class.getField(link[0]).getInt(null)).performClick();
            Dialog ask = awaitDialog();
            assertAlert("You are about to leave the app", textOf(ask));
            press(ask, "Open");
            // The started intent's data must be the news page of that name on the local test
            // server.
            assertEquals("http://127.0.0.1:1337/news/" + link[1] + ".html", awaitStarted(main).getDataString());
        }
    }

    @Test
    public void notificationsSwitchShowsAndChangesTheSetting() throws Exception {
        MainActivity main = openMore();
        Switch notifications = (Switch) main.findViewById(R.id.switchNotification);
        assertTrue(notifications.isChecked());
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

        // Switched off, an award notification posts nothing; switched on again, it posts one and
        // the broadcast channel returns to the installation.
        notifications.performClick();
        HomefrontApi.getInstance(context()).sendNotification("Achievement earned: Muted", true);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        notifications.performClick();
        HomefrontApi.getInstance(context()).sendNotification("Achievement earned: Heard", true);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        idleUntil("the broadcast channel", () -> channels().toString().contains("\"\""));
    }

    @Test
    public void signOutAsksThenLogsOutAndSignedOutTheRowSignsIn() throws Exception {
        logIn();
        MainActivity main = openMore();
        main.findViewById(R.id.txtSignOut).performClick();
        Dialog ask = awaitDialog();
        assertAlert("Are you sure", textOf(ask));
        press(ask, "Sign out");
        assertEquals(WalkthroughActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());

        MainActivity signedOut = openMore();
        TextView row = (TextView) signedOut.findViewById(R.id.txtSignOut);
        assertEquals("Sign in", row.getText().toString());
        row.performClick();
        // The sign-in row starts a screen with the check extra set to 1; the default -1 would mark
        // it absent.
        assertEquals(1, awaitStarted(signedOut).getIntExtra("check", -1));
    }
}
