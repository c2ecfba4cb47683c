/*
 * Stand-in for Google Play services (not served by any registry): reads a geofence transition
 * from the Intent that StandInGeofencingApi.sendTransition delivered.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final int NO_ERROR = -1;

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * Reads the event from the intent; null for a null intent.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = null;
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<Geofence>();
            for (String requestId : requestIds) {
                Geofence geofence = StandInGeofencingApi.findGeofence(requestId);
                if (geofence == null) {
                    // removed since the transition was sent: only the request id is known
                    geofence = new StandInGeofence(requestId, 0, 0, 0f, transition, Geofence.NEVER_EXPIRE, 0, -1);
                }
                geofences.add(geofence);
            }
        }
        return new GeofencingEvent(errorCode, transition, geofences);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    /** The error code, -1 when there is none. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The transition type, -1 when the intent carries none. */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    /** The geofences that triggered the transition, null when the intent carries none. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
