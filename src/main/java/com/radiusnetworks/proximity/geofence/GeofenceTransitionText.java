/*
 * Renders a GeofenceTransition as readable text for logs and broadcasts. Each static entry point
 * builds a short-lived instance, binds the transition with withTransition, and reads it through
 * private helpers. Those helpers map error codes and transition types to StringResources texts and
 * join the geofence ids. Since nothing else is shared, each call sees only the transition it was
 * given.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;

final class GeofenceTransitionText {
    /**
     * The separator is a bare comma with no space, so ids a and b render as "a,b".
     */
    public static final CharSequence SEPARATOR = ",";

    /**
     * Returns only the mapped error text, which GeofenceService places in the GEOFENCE_STATUS
     * extra.
     */
    public static String getErrorCodeText(Context context, GeofenceTransition geofenceTransition) {
        return new GeofenceTransitionText(context).withTransition(geofenceTransition).currentErrorCodeText();
    }

    /**
     * Wraps the mapped error text in the error-detail sentence that GeofenceService logs as an
     * error.
     */
    public static String getErrorDetail(Context context, GeofenceTransition geofenceTransition) {
        return new GeofenceTransitionText(context).withTransition(geofenceTransition).buildErrorDetail();
    }

    /**
     * Builds the one-line summary that GeofenceService writes to its debug log for every intent.
     */
    public static String getTransitionNotification(Context context, GeofenceTransition geofenceTransition) {
        return new GeofenceTransitionText(context).withTransition(geofenceTransition).buildNotificationTitle();
    }

    private Context context;
    private GeofenceTransition transition;

    private GeofenceTransitionText(Context context) {
        this.context = context;
    }

    /**
     * This must run before any helper, since they all read transition. Returning this lets the
     * static methods chain the calls.
     */
    private GeofenceTransitionText withTransition(GeofenceTransition geofenceTransition) {
        transition = geofenceTransition;
        return this;
    }

    private String buildErrorDetail() {
        return StringResources.geofence_transition_error_detail(currentErrorCodeText());
    }

    // Maps Google Play services connection result codes to readable text
    private String errorCodeToText(int errorCode) {
        String error;

        // Any code outside 1 through 11, including 0 or negative values, falls to the
        // unknown-error text. For example, 2 gives "Google Play services is out of date".
        switch (errorCode) {
            case 1:
                error = StringResources.connection_error_missing();
                break;
            case 2:
                error = StringResources.connection_error_outdated();
                break;
            case 3:
                error = StringResources.connection_error_disabled();
                break;
            case 4:
                error = StringResources.connection_error_sign_in_required();
                break;
            case 5:
                error = StringResources.connection_error_invalid_account();
                break;
            case 6:
                error = StringResources.connection_error_needs_resolution();
                break;
            case 7:
                error = StringResources.connection_error_network();
                break;
            case 8:
                error = StringResources.connection_error_internal();
                break;
            case 9:
                error = StringResources.connection_error_invalid();
                break;
            case 10:
                error = StringResources.connection_error_misconfigured();
                break;
            case 11:
                error = StringResources.connection_error_license_check_failed();
                break;
            default:
                error = StringResources.connection_error_unknown();
                break;
        }

        return error;
    }

    private String currentErrorCodeText() {
        return errorCodeToText(transition.getErrorCode());
    }

    private String joinedGeofenceIds() {
        // TextUtils.join turns each id into text. An empty id list yields an empty string.
        return TextUtils.join(SEPARATOR, transition.getIds().toArray());
    }

    private String transitionTypeText() {
        String type;
        // This switches on the same Geofence constants as GeofenceUtils.actionNameFor, so the
        // label matches the broadcast action chosen for the same type.
        switch (transition.getType() ) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                type = StringResources.geofence_transition_entered();
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                type = StringResources.geofence_transition_exited();
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                type = StringResources.geofence_transition_dwell();
                break;
            default:
                type = StringResources.geofence_transition_unknown();
        }

        return type;
    }

    private String buildNotificationTitle() {
        // Example: an exit transition for ids p1 and p2 gives "Exited geofence(s) p1,p2".
        return StringResources.geofence_transition_notification_title(transitionTypeText(), joinedGeofenceIds());
    }
}
