package com.bravenix.hfresistancenetwork;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.StandInGeofence;
import com.google.android.gms.location.StandInGeofencingApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A18: location fixes find nearby geofences; entering one grants its award once or shows its message. */
public class GeofenceAwardsTest extends AppTestCase {

    /** The geofences registered with Play services, by request id. */
    private static Map<String, StandInGeofence> registered() {
        Map<String, StandInGeofence> fences = new HashMap<String, StandInGeofence>();
        for (Geofence fence : StandInGeofencingApi.getRegisteredGeofences()) {
            fences.put(fence.getRequestId(), (StandInGeofence) fence);
        }
        return fences;
    }

    @Test
    public void fixesAndTransitionsGrantAwardsOnceAndShowMessages() throws Exception {
        // A place of its own: the app asks for the 10 geofences nearest to the user, wherever they are.
        final double lat = Math.random() * 80 - 40, lng = Math.random() * 340 - 170;
        final String tag = "Geo" + System.nanoTime();
        final String message = Backend.createGeofence(lat, lng, 100, "PointOfInterest", null, tag + " welcome");
        final String awardA = Backend.createAward("GEOFENCE", tag + " A");
        final String fenceA = Backend.createGeofence(lat + 0.003, lng, 50, "PointOfInterest", awardA, "You earned " + tag + " A");
        final String awardB = Backend.createAward("GEOFENCE", tag + " B");
        final String fenceB = Backend.createGeofence(lat + 0.01, lng, 100, "PointOfInterest", awardB, "You earned " + tag + " B");
        LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(awaitDialog(), "Allow");
        awaitStarted(splash);
        fromWalkthrough(R.id.btn_skip, MainActivity.class);
        shadowOf(location).simulateLocation(fix(lat, lng));
        long tracked = System.currentTimeMillis();
        idleUntil("the nearby geofences and the user fence", () -> registered().keySet().containsAll(
                Arrays.asList(message, fenceA, fenceB, "user-geofence")));
        press(awaitDialogWith(tag + " welcome"), "OK");
        String crossed = context().getString(R.string.you_have_crossed);
        idleUntil("the first crossing's notification", () -> notifications(crossed) == 1);

        cross(GEOFENCE_TRANSITION_ENTER, message);
        assertEquals(1, notifications(crossed));

        String user = logIn();
        letRun(5);
        cross(GEOFENCE_TRANSITION_ENTER, fenceA);
        idleUntil("the transition's award", () -> Backend.earned(user, awardA) == 1);
        idleUntil("its notification", () -> notifications("You earned " + tag + " A") == 1);
        press(awaitDialogWith("You earned " + tag + " A"), "OK");

        // 1 km north, out of the user fence: the app fetches the geofences around the new place and finds B.
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat + 0.01, lng));
        letRun(5); // entered geofences are handled at most every 5 s, fixes tracked at most every 15 s
        letRun((int) Math.max(0, 16 - (System.currentTimeMillis() - tracked) / 1000));
        cross(GEOFENCE_TRANSITION_EXIT, "user-geofence");
        // The device goes on reporting its place; the app tracks a fix at most every 15 s, and within 3 km of
        // its last fetch it fetches again only because the exit said so.
        idleUntil("the user fence around the new place", () -> {
            shadowOf(location).simulateLocation(fix(lat + 0.01, lng));
            return registered().containsKey("user-geofence")
                    && Math.abs(registered().get("user-geofence").getLatitude() - lat - 0.01) < 1e-9;
        });
        idleUntil("the distance check's award", () -> Backend.earned(user, awardB) == 1);
        press(awaitDialogWith("You earned " + tag + " B"), "OK");

        // Entered again: no award twice, no message twice.
        letRun(5);
        cross(GEOFENCE_TRANSITION_ENTER, message, fenceA, fenceB);
        letRun(4);
        assertEquals(1, Backend.earned(user, awardA));
        assertEquals(1, Backend.earned(user, awardB));
        assertNull(showingWith(tag + " welcome"));
    }
}
