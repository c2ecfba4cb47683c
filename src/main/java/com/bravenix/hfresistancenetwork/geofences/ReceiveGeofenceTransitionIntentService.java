package com.bravenix.hfresistancenetwork.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Receives the geofence transitions sent by Play services to the registered PendingIntent and
 * hands the request ids of the triggering geofences to the subclass.
 */
public abstract class ReceiveGeofenceTransitionIntentService extends IntentService {

    private static final String TAG = ReceiveGeofenceTransitionIntentService.class.getSimpleName();

    public ReceiveGeofenceTransitionIntentService() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }

        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }

        List<Geofence> geofences = event.getTriggeringGeofences();
        if (geofences == null || geofences.isEmpty()) {
            return;
        }
        String[] fenceIds = new String[geofences.size()];
        for (int i = 0; i < fenceIds.length; i++) {
            fenceIds[i] = geofences.get(i).getRequestId();
        }

        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(fenceIds);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(fenceIds);
        } else {
            Log.w(TAG, "Ignored geofence transition: " + transition);
        }
    }

    /**
     * Called on the worker thread with the request ids of the geofences that were entered.
     */
    protected abstract void onEnteredGeofences(String[] fenceIds);

    /**
     * Called on the worker thread with the request ids of the geofences that were left.
     */
    protected abstract void onExitedGeofences(String[] fenceIds);

    /**
     * Called on the worker thread when Play services reports a geofencing error.
     */
    protected abstract void onError(int errorCode);
}
