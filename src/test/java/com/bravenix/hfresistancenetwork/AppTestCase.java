package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.HomefrontConfig;
import com.bravenix.hfresistancenetwork.geofences.HomefrontGeofenceReceiver;
import com.google.android.gms.location.StandInGeofencingApi;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        HomefrontApplication.setCurrentActivity(null);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app run until the condition holds; fails after 60 s of real time (the app retries some work every 30 s). */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Lets the app run for a while, for what must not happen. */
    protected static void letRun(int seconds) throws Exception {
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
    }

    private static Dialog lastDialog;

    /** Waits for a showing dialog that this has not returned before, and returns it. */
    protected static Dialog awaitDialog() throws Exception {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != lastDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return lastDialog = ShadowDialog.getLatestDialog();
    }

    /** The showing dialog with that text, or null. */
    protected static Dialog showingWith(String part) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && textOf(dialog).contains(part)) {
                found = dialog;
            }
        }
        return found;
    }

    /** Waits for a showing dialog with that text. */
    protected static Dialog awaitDialogWith(final String part) throws Exception {
        idleUntil("a dialog with " + part, () -> showingWith(part) != null);
        return showingWith(part);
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

    /** Waits for the one verification mail to that address and opens its link, as its reader would. */
    protected static void openVerificationMail(final String email) throws Exception {
        idleUntil("the verification mail", () -> Backend.links(email, "verify_email").size() == 1);
        Backend.open(Backend.links(email, "verify_email").get(0));
    }

    /** Signs in with the password "secret" on the walkthrough's sign-in screen; returns the screen that opens. */
    protected static Intent signIn(String email) throws Exception {
        return signIn(fromWalkthrough(R.id.btn_signin, AuthenticateActivity.class), email);
    }

    /** Signs in with the password "secret" on that sign-in screen; returns the screen that opens. */
    protected static Intent signIn(Activity screen, String email) throws Exception {
        type(screen, R.id.email, email);
        type(screen, R.id.password, "secret");
        screen.findViewById(R.id.btn_signin).performClick();
        return awaitStarted(screen);
    }

    /** Logs a new verified user in, as the sign-in screen does, and waits for the sign-in award. */
    protected static String logIn() throws Exception {
        return logIn(Backend.uniqueEmail("user"));
    }

    /** Logs a new verified user with that e-mail and the password "secret" in; returns the user's objectId. */
    protected static String logIn(String email) throws Exception {
        String id = Backend.createUser(email, "secret", "user" + System.nanoTime() % 1000000, true);
        HomefrontApi.getInstance(context()).login(email, "secret");
        idleUntil("the login and its award", () -> ParseUser.getCurrentUser() != null && Backend.earned(id) > 0);
        return id;
    }

    /** Waits for the start to load the config, as the splash does. */
    protected static void awaitConfig() throws Exception {
        final HomefrontApi api = HomefrontApi.getInstance(context());
        idleUntil("the config", () -> !api.getHomefrontConfig().getLanguageToFeedUrlMap().isEmpty());
    }

    /** Opens the main screen once the start has loaded the config. */
    protected static MainActivity openMain() throws Exception {
        awaitConfig();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Replaces the app's loaded config with these values, decoded as Parse decodes the server's. */
    protected static void useConfig(String json) throws Exception {
        Class<?> decoder = Class.forName("com.parse.ParseDecoder");
        Method get = decoder.getMethod("get");
        get.setAccessible(true);
        Method decode = ParseConfig.class.getDeclaredMethod("decode", JSONObject.class, decoder);
        decode.setAccessible(true);
        Object config = decode.invoke(null, new JSONObject("{\"params\": " + json + "}"), get.invoke(null));
        Field field = HomefrontApi.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(HomefrontApi.getInstance(context()), new HomefrontConfig((ParseConfig) config));
    }

    /** How many of the app's notifications read that text. */
    protected static int notifications(String text) {
        int count = 0;
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            count += text.equals(shadowOf(notification).getContentText().toString()) ? 1 : 0;
        }
        return count;
    }

    /** A GPS fix at that place, taken now. */
    protected static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Play services reports a transition of registered geofences; the system runs the service it starts. */
    protected static void cross(int transition, String... requestIds) {
        assertEquals(requestIds.length, StandInGeofencingApi.sendTransition(context(), transition, requestIds));
        Intent started = shadowOf((Application) context()).getNextStartedService();
        Robolectric.buildIntentService(HomefrontGeofenceReceiver.class, started).create().handleIntent();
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

    static void appendTexts(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Turns the device: the screen saves its state and is destroyed, and a new one is built from that state. */
    protected static <T extends FragmentActivity> ActivityController<T> turn(ActivityController<T> screen) {
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        return Robolectric.buildActivity((Class<T>) screen.get().getClass()).setup(state);
    }

    /** Each of the fragments has left the event bus. */
    protected static void assertOffTheEventBus(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            assertFalse(fragment + " is still subscribed", EventBus.getDefault().isRegistered(fragment));
        }
    }

    /** The fragments the screen's own fragment manager holds, as it restores them after a turn. */
    protected static int fragmentsIn(FragmentActivity screen) {
        int count = 0;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            count += fragment == null ? 0 : 1;
        }
        return count;
    }

    /**
     * Picks a birth date a day short of eighteen years back in the picker that openPicker opens, which
     * is refused, then (from the picker the refusal reopens) one exactly eighteen years back, which the
     * screen's dob field then shows.
     */
    protected static void assertEighteenYearsBackIsTheYoungestBirthDate(Activity screen, Runnable openPicker) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -18);
        day.add(Calendar.DAY_OF_MONTH, 1);
        openPicker.run();
        pick(day);
        Dialog refusal = awaitDialog();
        assertAlert("at least 18 years old", textOf(refusal));
        press(refusal, "OK");
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(day);
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(day.getTime()),
                ((TextView) screen.findViewById(R.id.dob)).getText().toString());
    }

    private static void pick(Calendar day) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) awaitDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the picked date", () -> !picker.isShowing());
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
