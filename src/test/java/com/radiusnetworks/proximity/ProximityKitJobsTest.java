/*
 * Runs the proximity kit manager end to end under Robolectric and checks what comes out of it: the
 * notifier lines gathered in Calls.lines, the beacon regions the beacon manager ranges and
 * monitors, the Play services geofences, the local analytics and status queues, and the JSON
 * bodies the local server recorded. Each test starts and syncs the manager, feeds radio and Play
 * services events through monitor, range and cross, and then waits with runUntil, because loads
 * and uploads finish off the main thread. Delayed work is made due by advancing main-looper time
 * with idleFor, so a 30 s upload delay costs no real time. Tests that count uploads first send a
 * DELETE to the same record, so that index 0 is this test's own upload.
 */
package com.radiusnetworks.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceService;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GeofenceUtils;
import com.radiusnetworks.proximity.geofence.v4.GeofenceManager_v4;
import com.radiusnetworks.proximity.model.Kit;

import org.altbeacon.beacon.BeaconData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L2-L6: beacons, geofences, analytics and status uploads, cloud beacon data, as a caller sees them. */
public class ProximityKitJobsTest extends ProximityKitCase {
    /**
     * A proximity UUID that none of the synced kit's beacons has, so a beacon with it must produce
     * no kit callback until a kit naming it is set.
     */
    private static final String OTHER_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * The first overlay as Calls writes it, in the form latitude,longitude:radius followed by its
     * attributes; the crossing checks compare whole lines with it.
     */
    private static final String CONVENTION = "Geofence:38.9072,-77.0369:150.0 {award=convention-visit}";

    @Test
    public void kitBeaconsAreRangedAndMonitoredWithTheirKitNames() throws Exception {
        Calls calls = startAndSync(new Calls());
        // Right after the sync only front-door is ranged, while both kit beacons are monitored.
        assertEquals("[front-door]", ids(manager().getBeaconManager().getRangedRegions()));
        assertEquals("[exhibit-hall, front-door]", ids(manager().getBeaconManager().getMonitoredRegions()));

        monitor("front-door", true);
        range("front-door", beacon(UUID, 1, 1), beacon(OTHER_UUID, 1, 1), beacon(UUID, 1, 2));
        monitor("exhibit-hall", false);
        // The first two lines are the initial state of each monitored region. Of the three beacons
        // ranged, only UUID 1/1 yields a line, and that line carries the front-door kit beacon's
        // name and attributes; the other-UUID beacon and the minor-2 beacon add nothing.
        assertEquals(asList("state 0 Front door", "state 0 Exhibit hall", "entered Front door", "state 1 Front door",
                "ranged Front door {award=front-door-visit} in Front door", "left Exhibit hall", "state 0 Exhibit hall"),
                calls.lines);

        // A kit set directly plus updateRegions swaps the registered regions for that kit's
        // beacon, so the regions follow the current kit and not the last sync.
        manager().setKit(Kit.fromJson(new JSONObject("{kit: {ibeacons: [{uuid: '" + OTHER_UUID + "', identifier: other}]}}")));
        manager().getBeaconAdapter().updateRegions();
        assertEquals("[other]", ids(manager().getBeaconManager().getRangedRegions()));
        manager().sync();
        // The sync puts the server's kit back, but its regions are updated later, so the test
        // polls for them.
        runUntil("the synced kit's regions", () -> ids(manager().getBeaconManager().getRangedRegions()).equals("[front-door]"));
        assertEquals("[exhibit-hall, front-door]", ids(manager().getBeaconManager().getMonitoredRegions()));
    }

    @Test
    public void kitOverlaysAreGeofencesWhoseTransitionsReachTheNotifierOnce() throws Exception {
        manager().enableGeofences();
        // Once is checked inside crossTheConventionCenter: after an extra second of looper time
        // there must still be exactly four lines.
        crossTheConventionCenter(startAndSync(new Calls()));
        resetToNoOverlaysSyncAndStop();
    }

    @Test
    public void aPlayServicesVersionBelow5TakesTheV4Path() throws Exception {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putInt("com.google.android.gms.version", 4242000);
        manager().enableGeofences();
        assertTrue(GeofenceServiceManager.getGeofenceManager(app()) instanceof GeofenceManager_v4);
        crossTheConventionCenter(startAndSync(new Calls()));
        resetToNoOverlaysSyncAndStop();
    }

    /** A kit map without overlays resets the geofences to none; the next sync's overlays are confirmed, and stop removes them. */
    private void resetToNoOverlaysSyncAndStop() throws Exception {
        GeofenceManager geofences = GeofenceServiceManager.getGeofenceManager(app());
        // An empty list counts as a kit map without overlays, so every registered geofence is
        // removed.
        geofences.resetGeofences(new ArrayList<ProximityKitGeofenceRegion>());
        // GoogleApiClient reports its connection on the main looper, so the looper is idled before
        // the removal is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The request id is read from the kit map's first geofence; null means Play services no
        // longer holds it.
        assertEquals(null, geofences.getGeofence(manager().getKit().getMap().asGeofences().get(0).getRequestId()));
        manager().sync();
        String id = geofence(0);
        manager().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, geofences.getGeofence(id));
    }

    private void crossTheConventionCenter(final Calls calls) throws Exception {
        String id = geofence(0);
        // Lines from start and sync are cleared, so the size checks below count only this
        // crossing.
        calls.lines.clear();
        cross(GEOFENCE_TRANSITION_ENTER, id);
        // An entry gives two lines, entered and state 1, so the wait holds the exit back until
        // both have arrived; otherwise the line order could mix.
        runUntil("the entry", () -> calls.lines.size() >= 2);
        cross(GEOFENCE_TRANSITION_EXIT, id);
        runUntil("the exit", () -> calls.lines.size() >= 4);
        // This extra second lets any duplicate delivery arrive before the exact four-line assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(asList("entered " + CONVENTION, "state 1 " + CONVENTION, "left " + CONVENTION, "state 0 " + CONVENTION),
                calls.lines);
    }

    @Test
    public void sessionsAndEventsAreUploadedToTheAnalyticsUrlOnce() throws Exception {
        // A zone other than UTC makes assertRecent catch a date written in local time but marked
        // Z. For example, 10:00 EDT sent as 10:00Z, while UTC is 14:00, parses four hours old
        // (14,400,000 ms), far past the 60,000 ms limit.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        received("analytics", "DELETE");
        manager().enableGeofences();
        Calls calls = startAndSync(new Calls());
        monitor("front-door", true);
        range("front-door", beacon(UUID, 1, 1));
        monitor("front-door", false);
        crossTheConventionCenter(calls);
        Analytics analytics = Analytics.getInstanceForApplication(app());
        analytics.getAnalyticsLogger().didTriggerAnalyticsEvent("award_shown", "{award: 'front-door-visit'}");

        JSONObject upload = nextUpload(1);
        // The upload identifies the device by the license configuration's device id.
        assertEquals(manager().getBeaconManager().getLicenseManager().getConfiguration().getDeviceId(),
                upload.getString("app_id"));
        // The path is kit, then region session (by UUID and major), then beacon session (by
        // minor); the geofence session sits beside the region sessions in the same kit entry.
        JSONObject kit = upload.getJSONArray("proximity_kit_events").getJSONObject(0);
        assertEquals("1", kit.getString("kit_id"));
        JSONObject region = kit.getJSONArray("region_sessions").getJSONObject(0);
        assertEquals(UUID + " 1", region.getString("region_uuid") + " " + region.getInt("region_major"));
        JSONObject beacon = region.getJSONArray("beacon_sessions").getJSONObject(0);
        assertEquals(1, beacon.getInt("beacon_minor"));
        assertRecent(beacon.getString("last_detected_at"));
        JSONObject geofence = kit.getJSONArray("geo_region_sessions").getJSONObject(0);
        assertEquals(150.0, geofence.getDouble("radius"), 0);
        assertRecent(geofence.getString("exited_at"));
        JSONObject event = upload.getJSONArray("award_shown").getJSONObject(0);
        assertEquals("front-door-visit", event.getString("award"));
        assertRecent(event.getString("triggered_at"));
        // The local queues must be empty before the second event, or the next upload could send
        // the first data again.
        runUntil("all marked uploaded", () -> analytics.getEventsToBeUploaded().isEmpty()
                && analytics.getRegionSessionsToBeUploaded().isEmpty() && analytics.getGeoRegionsToBeUploaded().isEmpty());

        analytics.getAnalyticsLogger().didTriggerAnalyticsEvent("award_shown", "{award: 'second'}");
        upload = nextUpload(2);
        assertEquals("[]", upload.getJSONArray("proximity_kit_events").getJSONObject(0).getString("region_sessions"));
        assertEquals("[]", upload.getJSONArray("proximity_kit_events").getJSONObject(0).getString("geo_region_sessions"));
        assertEquals("second", upload.getJSONArray("award_shown").getJSONObject(0).getString("award"));
        // Empty session arrays and a single award_shown entry show that nothing from the first
        // upload was sent twice.
        assertEquals(1, upload.getJSONArray("award_shown").length());
    }

    /** Lets the uploader's 30 s delay pass and returns the analytics upload of the given number. */
    private static JSONObject nextUpload(final int number) throws Exception {
        // 31 s is one second past the uploader's delay, so the delayed upload is certainly due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runUntil("analytics upload " + number, () -> received("analytics", "GET").length() >= number);
        // number is 1-based, so upload n is at index n - 1.
        return received("analytics", "GET").getJSONObject(number - 1);
    }

    /** A date sent in UTC, as the servers read it, within a minute of now. */
    private static void assertRecent(String date) throws Exception {
        // The Z is a literal in this pattern, so the zone must be set to UTC here; otherwise the
        // date would be read in the default New York zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long age = System.currentTimeMillis() - utc.parse(date).getTime();
        // A date in the future (negative age) fails just as a stale one does.
        assertTrue(date + " is " + age + " ms old", age >= 0 && age < 60000);
    }

    @Test
    public void aBeaconRangedInAWiderRegionKeepsItsIdsAlsoAfterTheDatabaseIsCleared() throws Exception {
        startAndSync(new Calls());
        Analytics analytics = Analytics.getInstanceForApplication(app());
        analytics.getAnalyticsLogger().didTriggerAnalyticsEvent("award_shown", "{award: 'cleared'}");
        // Clearing drops the queued event, as the count of 0 confirms, and the rest of the test
        // runs on the cleared database.
        analytics.clearAnalyticsDatabase();
        assertEquals(0, analytics.getEventsToBeUploaded().size());
        // This region has a UUID and major 1 but no minor, so the session's minor can come only
        // from the ranged beacon.
        manager().setKit(Kit.fromJson(new JSONObject("{kit: {ibeacons: [{uuid: '" + UUID + "', major: 1, identifier: door}]}}")));
        manager().getBeaconAdapter().updateRegions();
        range("door", beacon(UUID, 1, 1));
        // Ranging the same beacon a second time checks that its ids survive a repeat sighting as
        // well.
        range("door", beacon(UUID, 1, 1));
        // Leaving the region closes its session, which is what lists it in
        // getRegionSessionsToBeUploaded.
        monitor("door", false);
        BeaconSession session = analytics.getRegionSessionsToBeUploaded().get(0).getBeaconSessionList().get(0);
        assertEquals("1 1", session.getBeaconMajor() + " " + session.getBeaconMinor());
        assertTrue(session.getLastDetectedAt() != null);
    }

    @Test
    public void rangedKitBeaconsArePostedToTheStatusUrlThenCleared() throws Exception {
        received("status", "DELETE");
        startAndSync(new Calls());
        range("front-door", beacon(UUID, 1, 1));
        runUntil("the status upload", () -> received("status", "GET").length() > 0);
        JSONObject event = received("status", "GET").getJSONObject(0).getJSONArray("beacon_status_events").getJSONObject(0);
        assertEquals(UUID + " 1 1", event.getString("uuid") + " " + event.getString("major") + " " + event.getString("minor"));
        // Sightings are stored in the sessions table and deleted once the post has been received,
        // so the count falls to 0.
        runUntil("the sessions cleared", () -> statusSessions() == 0);
    }

    private static long statusSessions() {
        // The database is opened read-only on each call and closed in finally, so every count
        // reads the current file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("tracked_sessions.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "sessions");
        } finally {
            db.close();
        }
    }

    @Test
    public void requestDataOfAKitBeaconAnswersWithItsKitData() throws Exception {
        startAndSync(new Calls());
        final List<BeaconData> answers = new ArrayList<BeaconData>();
        // No wait follows, so the callback must already have run when requestData returns;
        // otherwise get(0) throws.
        beacon(UUID, 1, 1).requestData((beacon, data, e) -> answers.add(data));
        // The kit data's coordinates are the same values as the Convention center overlay in
        // CONVENTION.
        assertEquals(38.9072, answers.get(0).getLatitude(), 0);
        assertEquals(-77.0369, answers.get(0).getLongitude(), 0);
        assertEquals("front-door-visit", answers.get(0).get("award"));
    }

    @Test
    public void failuresKeepTheDataAndCallNoNotifier() throws Exception {
        received("status", "DELETE");
        received("analytics", "DELETE");
        manager().enableGeofences();
        Calls calls = startAndSync(new Calls());
        // The lines from start are cleared, so the final assert covers only what the failures
        // caused.
        calls.lines.clear();

        // a geofence error from Play services is broadcast as such and reaches no notifier
        final List<String> geofenceErrors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(GeofenceUtils.GEOFENCE_ERROR);
        filter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                geofenceErrors.add(intent.getStringExtra(GeofenceUtils.GEOFENCE_STATUS));
            }
        }, filter);
        // The service is started directly with a Play services error code in its intent, as Play
        // services would deliver it.
        Robolectric.buildService(GeofenceService.class, new Intent()
                .putExtra("com.google.android.gms.location.EXTRA_ERROR_CODE", 1000)).create().startCommand(0, 1);
        runUntil("the geofence error", () -> geofenceErrors.size() > 0);
        // beacon data of a beacon the kit does not know
        final List<Exception> errors = new ArrayList<Exception>();
        beacon(OTHER_UUID, 1, 1).requestData((beacon, data, e) -> errors.add(e));
        assertTrue(String.valueOf(errors), errors.get(0).getMessage().startsWith("No ProximityKit data"));

        // a status token the server refuses: the sightings stay
        manager().setKit(Kit.fromJson(new JSONObject("{kit: {ibeacons: [{uuid: '" + UUID + "', identifier: door, name: Door}],"
                + " status_url: '" + KIT + "/api/status', status_token: wrong}}")));
        manager().getBeaconAdapter().updateRegions();
        range("door", beacon(UUID, 1, 1));
        // an analytics URL that answers 404: the event stays, the retry sends it
        manager().setConfiguration(KIT + "/api/kits/1", "kit-stand-in-token", KIT + "/api/none");
        Analytics analytics = Analytics.getInstanceForApplication(app());
        analytics.getAnalyticsLogger().didTriggerAnalyticsEvent("award_shown", "{award: 'kept'}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Both failed attempts must be over before the asserts; the status session stays at 1 and
        // nothing is recorded as received.
        finishTasks();

        assertEquals(1, statusSessions());
        assertEquals(0, received("status", "GET").length());
        assertEquals(1, analytics.getEventsToBeUploaded().size());
        // Only the region's initial state and the ranged line appear, so no failure reached a
        // notifier; the Door beacon has no attributes, hence {}.
        assertEquals(asList("state 0 Door", "ranged Door {} in Door"), calls.lines);
        manager().setConfiguration(KIT + "/api/kits/1", "kit-stand-in-token", KIT + "/api/analytics");
        // With the URL restored, the kept event is this test's first recorded upload.
        assertEquals("kept", nextUpload(1).getJSONArray("award_shown").getJSONObject(0).getString("award"));
    }
}
