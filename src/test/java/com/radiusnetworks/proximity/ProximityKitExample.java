package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.model.KitOverlay;

import org.junit.Test;

/**
 * The proximity library's example, not a test: on the main thread, as an app would, it gets the manager,
 * points it at the kit server stand-in (the same values ProximityKit.properties holds), starts it, waits for
 * the sync and prints the kit's beacons and overlays, then stops. Run it with the README's command.
 */
public class ProximityKitExample extends ProximityKitCase {

    @Test
    public void run() throws Exception {
        ProximityKitManager.debugOn();
        final ProximityKitManager pk = ProximityKitManager.getInstanceForApplication(
                org.robolectric.RuntimeEnvironment.getApplication());
        pk.setConfiguration("http://127.0.0.1:1339/api/kits/1", "kit-stand-in-token");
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
        pk.start();
        runUntil("the sync", () -> done[0]);
        pk.stop();
    }
}
