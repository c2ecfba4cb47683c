/*
 * Covers the start screen. The location-consent dialog is answered Allow or Don't allow, the
 * stored flag is checked, and a second launch must raise no new dialog. With GPS off, Allow leads
 * to a "Location is off" dialog whose Settings button opens the location settings; after the
 * return, OK goes on to the walkthrough.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** A1: the start loads the config, asks for location consent once, warns when GPS is off, and goes on. */
public class SplashActivityTest extends AppTestCase {

    /**
     * Also used by SplashWithoutBackendTest.
     */
    static void assertGoesToTheWalkthrough(SplashActivity splash) throws Exception {
        assertEquals(WalkthroughActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    /**
     * 1 after Allow and 0 after Don't allow, as the callers of answerConsent assert.
     */
    private static int consent() {
        return HomefrontApi.getInstance(context()).getGeofencesEnabledFlag();
    }

    /** The consent a new install asks for, answered; then the next start, which asks nothing. */
    private static void answerConsent(String answer, int stored) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog ask = awaitDialog();
        assertAlert("Use your location?", textOf(ask));
        press(ask, answer);
        assertGoesToTheWalkthrough(splash);
        assertEquals(stored, consent());

        assertGoesToTheWalkthrough(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The latest dialog is still the first launch's consent dialog, so the second launch
        // showed none.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withBackendLoadsTheConfigAndAllowingIsAskedOnce() throws Exception {
        answerConsent("Allow", 1);
        // The config loaded from the backend supplies the news-feed postfix.
        assertEquals("?app=1", HomefrontApi.getInstance(context()).getHomefrontConfig().getNewsFeedStoryPostfix());
    }

    @Test
    public void notAllowingGoesOnAndIsAskedOnce() throws Exception {
        answerConsent("Don't allow", 0);
    }

    @Test
    public void allowingWithGpsOffOffersTheLocationSettings() throws Exception {
        LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled before the start, so Allow leads to the location-off dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        press(awaitDialog(), "Allow");
        Dialog gps = awaitDialog();
        assertAlert("Location is off", textOf(gps));
        press(gps, "Settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, awaitStarted(splash.get()).getAction());

        // Pausing and resuming stands for coming back from settings. A dialog then appears, and
        // its OK lets the start go on.
        splash.pause().resume();
        press(awaitDialog(), "OK");
        assertGoesToTheWalkthrough(splash.get());
    }
}
