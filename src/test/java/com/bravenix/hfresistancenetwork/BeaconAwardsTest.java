/*
 * Drives the beacon flow end to end: two convention-center geofences and two beacons are created
 * at the backend at a random place, the user logs in and opens the main screen, and geofences are
 * switched on with a location fix inside the first center. Once the app has registered a region
 * and a range notifier with the beacon manager, the test calls that notifier directly with
 * hand-built beacons, as the radio would, and checks the award, notifications and dialogs.
 * Geofence exits and a re-entry then show that ranging stays bound only while the user is inside
 * the center that holds the beacons.
 */
package com.bravenix.hfresistancenetwork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;

import java.util.Arrays;

import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A19: inside a convention center the app ranges its beacons; a near one grants its award once or shows its message. */
public class BeaconAwardsTest extends AppTestCase {
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** A beacon of major 7 as the radio would range it, at that distance. */
    private static Beacon beacon(String minor, final double meters) {
        // An anonymous subclass lets its initializer set the protected distance field after the
        // copy constructor has taken the identifiers from the built beacon.
        return new Beacon(new Beacon.Builder().setId1(UUID).setId2("7").setId3(minor).build()) {
            {
                mDistance = meters;
            }
        };
    }

    @Test
    public void aConventionCenterRangesItsBeaconsUntilLeft() throws Exception {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Latitude falls in -40..40 and longitude in -170..170, so each run gets its own spot away
        // from the poles and the date line.
        double lat = Math.random() * 80 - 40, lng = Math.random() * 340 - 170;
        final String tag = "Booth" + System.nanoTime();
        String center = Backend.createGeofence(lat, lng, 300, "ConventionCenter", null, "Welcome to " + tag);
        // 0.01 degree north, about 1.1 km away: a second center whose exit must not stop the
        // ranging.
        String elsewhere = Backend.createGeofence(lat + 0.01, lng, 300, "ConventionCenter", null, "Welcome elsewhere");
        final String award = Backend.createAward("BEACON", tag);
        Backend.createBeacon(center, UUID, "1", 5, award, "You earned " + tag);
        Backend.createBeacon(center, UUID, "2", 5, null, tag + " on stage");
        final String user = logIn();
        openMain();

        LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
        HomefrontApi.getInstance(context()).setGeofencesEnabled(1);
        final BeaconManager beacons = BeaconManager.getInstanceForApplication(context());
        // Ranging counts as started only once both a region and a notifier are registered; only
        // then can the first of each be taken below.
        idleUntil("ranging", () -> !beacons.getRangedRegions().isEmpty() && !beacons.getRangingNotifiers().isEmpty());
        assertTrue(beacons.isAnyConsumerBound());
        RangeNotifier notifier = beacons.getRangingNotifiers().iterator().next();
        Region region = beacons.getRangedRegions().iterator().next();

        // Beacon 1 at 2 m earns the award; beacon 2 at 20 m must not show its message.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("1", 2), beacon("2", 20)), region);
        idleUntil("the beacon's award", () -> Backend.earned(user, award) == 1);
        idleUntil("its notification", () -> notifications("You earned " + tag) == 1);
        press(awaitDialogWith("You earned " + tag), "OK");
        letRun(10); // ranging is handled at most every 10 s
        assertNull(showingWith(tag + " on stage"));

        // Beacon 1 is still near, yet the award count must stay at 1; beacon 2, now at 3 m, shows
        // its message.
        notifier.didRangeBeaconsInRegion(Arrays.asList(beacon("1", 2), beacon("2", 3)), region);
        awaitDialogWith(tag + " on stage");
        assertEquals(1, Backend.earned(user, award));

        cross(GEOFENCE_TRANSITION_EXIT, elsewhere);
        letRun(2);
        assertTrue(beacons.isAnyConsumerBound());
        cross(GEOFENCE_TRANSITION_EXIT, center);
        idleUntil("the ranging to stop", () -> !beacons.isAnyConsumerBound());

        cross(GEOFENCE_TRANSITION_ENTER, center);
        idleUntil("the ranging to start again", beacons::isAnyConsumerBound);
    }
}
