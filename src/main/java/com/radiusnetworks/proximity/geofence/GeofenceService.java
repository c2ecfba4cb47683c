/*
 * Turns each incoming geofence intent into an in-process broadcast. onHandleIntent has
 * GeofenceServiceManager parse the intent with the parser that matches the detected Play services
 * version. It then sends at most one local broadcast: an error intent that carries a status text,
 * or a transition intent that carries the geofence ids. An unknown transition type produces only a
 * debug log.
 */
package com.radiusnetworks.proximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class GeofenceService extends IntentService {
    private static final String TAG = "ProximityKit.GeofenceService";

    public GeofenceService() {
        // The name given to IntentService names its worker thread, so onHandleIntent runs off the
        // main thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final GeofenceTransition geofence = GeofenceServiceManager.getGeofenceTransition(intent);
        GeofenceServiceManager.logd(TAG, "onHandleIntent. geofence: " + GeofenceTransitionText.getTransitionNotification(this, geofence));

        // Both calls run every time, but each checks isError in the opposite way. An error
        // therefore sends only the error broadcast, and the transition step returns early.
        broadcastError(geofence);
        broadcastTransition(geofence);
    }

    private Intent buildIntent(GeofenceTransition geofence) {
        Intent intent = new Intent();
        // Receivers filter on this category plus the action from actionNameFor. The ids are copied
        // into an ArrayList because putStringArrayListExtra needs that type.
        intent.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES)
                .setAction(GeofenceUtils.actionNameFor(geofence))
                .putStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS, new ArrayList<String>(geofence.getIds()));

        return intent;
    }

    private void broadcastTransition(GeofenceTransition geofence) {
        if ( geofence.isError() || geofence.unknownType() ) {
            GeofenceServiceManager.logd(TAG, "geofence transition is error or unknown type.");
            return;
        }

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        getBroadcastManager().sendBroadcast(buildIntent(geofence));
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    private void broadcastError(GeofenceTransition geofence) {
        if ( geofence.isError() ) {
            Log.e(TAG, "geofence error: " + GeofenceTransitionText.getErrorDetail(this, geofence));

            Intent intent = buildIntent(geofence);
            // An error intent reuses buildIntent, so its action is GEOFENCE_ERROR, and it adds the
            // readable error text under GEOFENCE_STATUS.
            intent.putExtra(GeofenceUtils.GEOFENCE_STATUS, GeofenceTransitionText.getErrorCodeText(this, geofence));
            getBroadcastManager().sendBroadcast(intent);
        }
    }
}
