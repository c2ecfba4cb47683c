package com.radiusnetworks.proximity;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.radiusnetworks.proximity.analytics.Analytics;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the proximity library as an app would, under Robolectric with a plain Application, against the kit
 * server stand-in (stubs/kit-server) that ProximityKit.properties names. Each test gets a new process: the
 * library's singletons go with the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ProximityKitCase {

    /** Counts the sync callbacks and keeps the last failure. */
    protected static class Syncs implements ProximityKitSyncNotifier {
        public int synced;
        public int failed;
        public Exception lastFailure;

        @Override public void didSync() { synced++; }

        @Override public void didFailSync(Exception e) { failed++; lastFailure = e; }
    }

    protected ProximityKitManager manager() {
        return ProximityKitManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void endProcess() throws Exception {
        manager().stop();
        clear(ProximityKitManager.class, "instance");
        clear(org.altbeacon.beacon.BeaconManager.class, "sInstance");
        Object database = field(Analytics.class, "db").get(null);
        if (database != null) {
            ((SQLiteOpenHelper) field(database.getClass(), "helper").get(database)).close();
        }
        for (String name : new String[] {"sharedInstance", "db", "logger", "uploader"}) {
            clear(Analytics.class, name);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    /**
     * Runs the main looper (in steps of looper time) while the stand-in answers in real time, until the
     * condition holds; fails after 20 s of real time.
     */
    protected static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
