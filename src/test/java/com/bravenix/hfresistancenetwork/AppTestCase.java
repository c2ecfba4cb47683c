package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.parse.Parse;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, under Robolectric: the main looper and the backend both get time, since
 * the backend answers in real time and the app's own timers run in app time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startDevice() {
        // Frames come as the clock moves on, so the splash's endless blink does not spin the looper.
        ShadowChoreographer.setPaused(true);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A new process for the next test: the app's singletons go with this one. */
    @After
    public void stopProcess() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        clear(HomefrontApi.class, "instance");
        clear(EventBus.class, "defaultInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app run until the condition holds; fails after 40 s of real time. */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    private static Dialog lastDialog;

    /** Waits for a showing dialog that this has not returned before, and returns it. */
    protected static Dialog awaitDialog() throws Exception {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != lastDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return lastDialog = ShadowDialog.getLatestDialog();
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the screen an intent names, as the system would. */
    protected static <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Presses a button of the walkthrough (the first start's screen) and returns the screen it opens. */
    protected static <T extends Activity> T fromWalkthrough(int button, Class<T> expected) throws Exception {
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walkthrough.findViewById(button).performClick();
        return open(awaitStarted(walkthrough), expected);
    }

    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Presses the button and returns the text of the dialog that answers, which it closes with OK. */
    protected static String alertAfter(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        Dialog dialog = awaitDialog();
        String text = textOf(dialog);
        press(dialog, "OK");
        return text;
    }

    protected static void assertAlert(String part, String text) {
        assertTrue("expected an alert with " + part + " but got\n" + text, text.contains(part));
    }

    /** The visible texts of a dialog, one a line. */
    protected static String textOf(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        appendTexts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Presses the dialog's button that reads the given text. */
    protected static void press(Dialog dialog, String label) {
        Button button = findButton(dialog.getWindow().getDecorView(), label);
        if (button == null) {
            fail("no button " + label + " in\n" + textOf(dialog));
        }
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
