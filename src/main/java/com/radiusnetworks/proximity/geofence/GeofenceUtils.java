/*
 * Defines the broadcast contract for geofence events. Every name is built from one package prefix,
 * and actionNameFor maps a parsed transition to the action string that receivers filter on.
 */
package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

/**
 * Broadcast category, action and extra names used when a geofence transition occurs.
 */
public final class GeofenceUtils {
    public static final String PACKAGE_PREFIX = "com.radiusnetworks.proximity.geofence";
    /**
     * This category is added to every geofence broadcast. Receivers match it together with one of
     * the actions below.
     */
    public static final String CATEGORY_GEOFENCE_SERVICES = PACKAGE_PREFIX + ".GEOFENCE_SERVICE";
    public static final String GEOFENCE_ENTER = PACKAGE_PREFIX + ".GEOFENCE_ENTER";
    public static final String GEOFENCE_EXIT = PACKAGE_PREFIX + ".GEOFENCE_EXIT";
    public static final String GEOFENCE_DWELL = PACKAGE_PREFIX + ".GEOFENCE_DWELL";
    public static final String GEOFENCE_ERROR = PACKAGE_PREFIX + ".GEOFENCE_ERROR";
    public static final String GEOFENCE_UNKNOWN = PACKAGE_PREFIX + ".GEOFENCE_UNKNOWN";
    /**
     * Extra keys: GEOFENCE_IDS holds a string ArrayList of the triggering ids, and GEOFENCE_STATUS
     * holds the readable error text, on error broadcasts only.
     */
    public static final String GEOFENCE_IDS = PACKAGE_PREFIX + ".GEOFENCE_IDS";
    public static final String GEOFENCE_STATUS = PACKAGE_PREFIX + ".GEOFENCE_STATUS";

    public static String actionNameFor(GeofenceTransition geofence) {
        String actionName;

        // Error is checked before type, so an error transition always maps to GEOFENCE_ERROR
        // whatever its type value. Any type other than enter, exit or dwell maps to
        // GEOFENCE_UNKNOWN.
        if ( geofence.isError() ) {
            actionName = GeofenceUtils.GEOFENCE_ERROR;
        }
        else {
            switch (geofence.getType()) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    actionName = GeofenceUtils.GEOFENCE_ENTER;
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    actionName = GeofenceUtils.GEOFENCE_EXIT;
                    break;
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    actionName = GeofenceUtils.GEOFENCE_DWELL;
                    break;
                default:
                    actionName = GeofenceUtils.GEOFENCE_UNKNOWN;
            }
        }

        return actionName;
    }
}
