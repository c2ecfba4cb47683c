package com.bravenix.hfresistancenetwork;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(application = SplashActivityTest.NoBackendApplication.class)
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
    public void withoutBackendShowsTheConfigErrorThenTheWalkthrough() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        Dialog error = awaitDialog();
        assertTrue(textOf(error), textOf(error).startsWith("Request failed\n"));
        press(error, "OK");

        Intent next = awaitStarted(splash.get());
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
    }
}
