package com.bravenix.hfresistancenetwork;

import android.app.Dialog;
import android.content.Intent;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A1: the start loads the config and goes on, or shows why it could not. */
public class SplashActivityTest extends AppTestCase {

    /** The app with its Parse server URL on a port where nothing answers. */
    public static class NoBackendApplication extends HomefrontApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("parseServerUrl", "http://127.0.0.1:9/parse/");
            super.onCreate();
        }
    }

    @Test
    public void withBackendLoadsTheConfigThenTheWalkthrough() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = awaitStarted(splash.get());
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("?app=1", HomefrontApi.getInstance(context()).getHomefrontConfig().getNewsFeedStoryPostfix());
    }

    @Test
    @Config(application = NoBackendApplication.class)
    public void withoutBackendShowsTheConfigErrorThenTheWalkthrough() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        Dialog error = awaitDialog();
        assertTrue(textOf(error), textOf(error).startsWith("Request failed\n"));
        press(error, "OK");

        Intent next = awaitStarted(splash.get());
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
    }
}
