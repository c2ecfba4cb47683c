package com.radiusnetworks.proximity;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.location.StandInGeofencingApi;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.geofence.GeofenceService;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.geofence.v5.GeofenceManager_v5;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
    protected static final String KIT = "http://127.0.0.1:1339";
    /** The uuid of the kit's beacons (stubs/kit-server/kit.json). */
    protected static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /** Counts the sync callbacks and keeps the last failure. */
    protected static class Syncs implements ProximityKitSyncNotifier {
        public int synced;
        public int failed;
        public Exception lastFailure;

        @Override public void didSync() { synced++; }

        @Override public void didFailSync(Exception e) { failed++; lastFailure = e; }
    }

    /** Keeps the library's notifier calls, one line each, and prints them when asked to. */
    protected static class Calls implements ProximityKitRangeNotifier, ProximityKitMonitorNotifier,
            ProximityKitGeofenceNotifier {
        public final List<String> lines = new ArrayList<String>();
        public boolean print;

        private void add(String line) {
            lines.add(line);
            if (print) {
                System.out.println("  " + line);
            }
        }

        @Override public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
            for (ProximityKitBeacon b : beacons) {
                add("ranged " + b.getName() + " " + b.getAttributes() + " in " + region.getName());
            }
        }

        @Override public void didEnterRegion(ProximityKitBeaconRegion region) { add("entered " + region.getName()); }

        @Override public void didExitRegion(ProximityKitBeaconRegion region) { add("left " + region.getName()); }

        @Override public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region) {
            add("state " + state + " " + region.getName());
        }

        @Override public void didEnterGeofence(ProximityKitGeofenceRegion region) { add("entered " + name(region)); }

        @Override public void didExitGeofence(ProximityKitGeofenceRegion region) { add("left " + name(region)); }

        @Override public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion region) {
            add("state " + state + " " + name(region));
        }

        private static String name(ProximityKitGeofenceRegion region) {
            return region.getRequestId() + " " + region.getAttributes();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected ProximityKitManager manager() {
        return ProximityKitManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void endProcess() throws Exception {
        manager().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TimeZone.setDefault(null);
        clear(ProximityKitManager.class, "instance");
        for (Class<?> type : new Class<?>[] {GeofenceManager_v4.class, GeofenceManager_v5.class}) {
            clear(type, "instance");
        }
        clear(GeofenceServiceManager.class, "geofenceManager");
        clear(GeofenceServiceManager.class, "sVersion");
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

    /** Waits for the AsyncTasks queued so far (they run one after another), then runs the main looper for a second. */
    protected static void finishTasks() throws Exception {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Listens to ranging, monitoring and geofences, then starts with Bluetooth LE reported (altbeacon ignores
     * bind without it) and waits for the kit. */
    protected Calls startAndSync(Calls calls) throws Exception {
        manager().setProximityKitRangeNotifier(calls);
        manager().setProximityKitMonitorNotifier(calls);
        manager().setProximityKitGeofenceNotifier(calls);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final Syncs syncs = new Syncs();
        manager().setProximityKitSyncNotifier(syncs);
        manager().start();
        runUntil("a sync", () -> syncs.synced > 0);
        return calls;
    }

    /** An iBeacon advertisement as the radio hands it over, parsed by the library's BeaconManager. */
    protected Beacon beacon(String uuid, int major, int minor) {
        String hex = String.format("0201061aff4c000215%s%04x%04xc5", uuid.replace("-", ""), major, minor);
        byte[] scan = new byte[hex.length() / 2];
        for (int i = 0; i < scan.length; i++) {
            scan[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (BeaconParser parser : manager().getBeaconManager().getBeaconParsers()) {
            Beacon beacon = parser.fromScanData(scan, -70, null, System.currentTimeMillis());
            if (beacon != null) {
                return beacon;
            }
        }
        throw new AssertionError("no parser for the iBeacon " + hex);
    }

    /** The unique ids of altbeacon's ranged or monitored regions, sorted. */
    protected static String ids(Collection<Region> regions) {
        TreeSet<String> ids = new TreeSet<String>();
        for (Region region : regions) {
            ids.add(region.getUniqueId());
        }
        return ids.toString();
    }

    private static Region region(Collection<Region> regions, String id) {
        for (Region region : regions) {
            if (region.getUniqueId().equals(id)) {
                return region;
            }
        }
        throw new AssertionError(id + " is not in " + ids(regions));
    }

    /** altbeacon reports beacons ranged in the region of the given id to the notifiers set on it. */
    protected void range(String regionId, Beacon... beacons) {
        Region region = region(manager().getBeaconManager().getRangedRegions(), regionId);
        for (RangeNotifier notifier : manager().getBeaconManager().getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
    }

    /** altbeacon reports entering (or leaving) the monitored region of the given id, then its state. */
    protected void monitor(String regionId, boolean inside) {
        Region region = region(manager().getBeaconManager().getMonitoredRegions(), regionId);
        for (MonitorNotifier notifier : manager().getBeaconManager().getMonitoringNotifiers()) {
            if (inside) {
                notifier.didEnterRegion(region);
            } else {
                notifier.didExitRegion(region);
            }
            notifier.didDetermineStateForRegion(inside ? 1 : 0, region);
        }
    }

    /** The request id of the kit's overlay at the index, once Play services (the stand-in) has confirmed it. */
    protected String geofence(int index) throws Exception {
        final String id = manager().getKit().getMap().asGeofences().get(index).getRequestId();
        runUntil("geofence " + id, () -> GeofenceServiceManager.getGeofenceManager(app()).getGeofence(id) != null);
        return id;
    }

    /** Play services reports a transition of the geofence: the PendingIntent it holds starts GeofenceService. */
    protected void cross(int transition, String requestId) {
        assertEquals(1, StandInGeofencingApi.sendTransition(app(), transition, requestId));
        Robolectric.buildService(GeofenceService.class, shadowOf(app()).getNextStartedService()).create()
                .startCommand(0, 1);
    }

    /** The uploads of the kind (analytics, status) the kit server has kept; DELETE forgets them. */
    protected static JSONArray received(String kind, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(KIT + "/received?kind=" + kind).openConnection();
        connection.setRequestMethod(method);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        }
    }
}
