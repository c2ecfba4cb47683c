package com.radiusnetworks.proximity;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.model.KitOverlay;

import org.junit.Test;

import java.time.Duration;

import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static org.robolectric.Shadows.shadowOf;

/**
 * The proximity library's example, not a test: on the main thread, as an app would, it gets the manager,
 * points it at the kit server stand-in (the same values ProximityKit.properties holds), sets its notifiers,
 * enables geofences, starts it, waits for the sync and prints the kit's beacons and overlays. Then the device
 * plays its part: the radio reports kit beacons (and one of no kit), Play services the crossing of an overlay.
 * The notifier calls are printed as they come, then the analytics and Status Kit uploads the stand-in
 * received. Run it with the README's command.
 */
public class ProximityKitExample extends ProximityKitCase {

    @Test
    public void run() throws Exception {
        ProximityKitManager.debugOn();
        final ProximityKitManager pk = ProximityKitManager.getInstanceForApplication(app());
        pk.setConfiguration(KIT + "/api/kits/1", "kit-stand-in-token", KIT + "/api/analytics");
        final boolean[] done = new boolean[1];
        pk.setProximityKitSyncNotifier(new ProximityKitSyncNotifier() {
            @Override public void didSync() {
                done[0] = true;
                Kit kit = pk.getKit();
                System.out.println("Synced kit (team " + kit.getTeamId() + ", status " + kit.getStatusURL() + "):");
                for (KitBeacon b : kit.getBeacons()) {
                    System.out.println("  beacon " + b.getName() + ": " + b.getProximityUuid() + " " + b.getMajor()
                            + "/" + b.getMinor() + " " + b.getAttributes());
                }
                for (KitOverlay o : kit.getOverlays()) {
                    System.out.println("  overlay " + o.getName() + ": " + o.getLatitude() + "," + o.getLongitude()
                            + " r=" + o.getRadius() + " " + o.getAttributes());
                }
            }

            @Override public void didFailSync(Exception e) {
                done[0] = true;
                System.out.println("Sync failed: " + e);
            }
        });
        final Calls calls = new Calls();
        pk.setProximityKitRangeNotifier(calls);
        pk.setProximityKitMonitorNotifier(calls);
        pk.setProximityKitGeofenceNotifier(calls);
        pk.enableGeofences();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        received("analytics", "DELETE");
        received("status", "DELETE");
        calls.print = true;
        System.out.println("Started (altbeacon tells each monitored region's first state):");
        pk.start();
        runUntil("the sync", () -> done[0]);

        System.out.println("The radio: Front door in range, with a beacon of no kit, then out of range:");
        monitor("front-door", true);
        range("front-door", beacon(UUID, 1, 1), beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 7, 7));
        monitor("front-door", false);
        System.out.println("Play services: the Convention center overlay entered, then left:");
        String conventionCenter = geofence(0);
        cross(GEOFENCE_TRANSITION_ENTER, conventionCenter);
        runUntil("the entry", () -> calls.lines.toString().contains("state 1 Geofence"));
        cross(GEOFENCE_TRANSITION_EXIT, conventionCenter);
        runUntil("the exit", () -> calls.lines.toString().contains("state 0 Geofence"));
        Analytics.getInstanceForApplication(app()).getAnalyticsLogger()
                .didTriggerAnalyticsEvent("award_shown", "{\"award\": \"convention-visit\"}");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runUntil("the uploads", () -> received("analytics", "GET").length() > 0 && received("status", "GET").length() > 0);
        System.out.println("Analytics upload the kit server received: " + received("analytics", "GET").toString(2));
        System.out.println("Status Kit upload it received: " + received("status", "GET").toString(2));
        pk.stop();
    }
}
