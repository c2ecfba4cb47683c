package com.bravenix.hfresistancenetwork;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** A1: a start without the backend shows why the config could not load, then goes on. */
@Config(application = SplashWithoutBackendTest.NoBackendApplication.class)
public class SplashWithoutBackendTest extends AppTestCase {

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
    public void showsTheConfigErrorThenGoesOn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog error = awaitDialog();
        assertAlert("Request failed", textOf(error));
        press(error, "OK");
        press(awaitDialog(), "Allow");
        SplashActivityTest.assertGoesToTheWalkthrough(splash);
    }
}
