package com.radiusnetworks.proximity.geofence;

/**
 * Supplies the message texts for the geofence code as constant Java strings, so reading them needs
 * no Context. Texts with parameters are built with String.format. There, %s renders any object
 * through String.valueOf, so a null argument prints as "null", and %d formats with the default
 * locale.
 */
public class StringResources {

    // ========== Exceptions ==========
    public static String google_play_services_required() {
        // These three texts take no arguments and describe Play services requirements for
        // exception messages.
        return "ProximityKit requires that Google Play Services be enabled";
    }

    public static String play_services_version_exception() {
        return "ProximityKit requires a version of Google Play Services greater than 4.3.0";
    }

    public static String require_play_services_exception() {
        return "ProximityKit requires Google Play Services for Geofences. See the Android documentation for details on how to setup Google Play Services: https://developer.android.com/google/play-services/setup.html";
    }

    // ========== Transition Text ==========
    public static String geofence_transition_entered() {
        // GeofenceTransitionText.transitionTypeText uses this label and the exit, dwell and
        // unknown labels below, one per transition type.
        return "Entered";
    }

    public static String geofence_transition_error_detail(Object error) {
        // GeofenceTransitionText.buildErrorDetail passes the mapped error text here. For example,
        // "A network error occurred" becomes "Geofence transition error: A network error
        // occurred.".
        return String.format("Geofence transition error: %1$s.", error);
    }

    public static String geofence_transition_exited() {
        return "Exited";
    }

    public static String geofence_transition_dwell() {
        return "Dwelling";
    }

    public static String geofence_transition_invalid_type(int type, Object geofenceIds) {
        // type must be an int to suit %d. geofenceIds goes through %s, so a List prints in its
        // toString form: 3 and [a, b] give "Invalid type 3 in geofences [a, b]".
        return String.format("Geofence transition error. Invalid type %1$d in geofences %2$s", type, geofenceIds);
    }

    public static String geofence_transition_notification_text() {
        return "Click notification to return to app";
    }

    public static String geofence_transition_notification_title(Object transitionType, Object geofenceIds) {
        // Placeholders are filled in argument order. GeofenceTransitionText passes the type text
        // first and the joined ids second, so an enter event for ids a,b reads "Entered
        // geofence(s) a,b".
        return String.format("%1$s geofence(s) %2$s", transitionType, geofenceIds);
    }

    public static String geofence_transition_unknown() {
        // Label for any transition type other than enter, exit or dwell.
        return "Unknown transistion";
    }


    // ========== Geofence Service ==========
    public static String geofence_manager_connected()
    {
        // The texts from here on report the geofence manager's connection state, queued actions
        // and failures.
        return "Geofence Manager connected to Google Play services.";
    }

    public static String geofence_manager_disconnected()
    {
        return "Geofence Manager disconnected from Google Play Services.";
    }

    public static String google_play_service_available()
    {
        return "Google Play services is installed and available to use.";
    }

    public static String google_play_services_dependency_missing()
    {
        return "Google Play services is not listed as a dependency of the application.";
    }

    public static String geofences_action_add(Object geofenceIds)
    {
        // The add and remove texts take the id collection as an Object, so any collection prints
        // through its toString.
        return String.format("Queuing addition of geofences: %1$s", geofenceIds);
    }

    public static String geofences_action_add_success(Object geofenceIds)
    {
        return String.format("Successfully added geofences: %1$s", geofenceIds);
    }

    public static String geofences_action_add_fail(Object geofenceIds, int statusCode)
    {
        // statusCode fills a %d slot. For example, ids [a] with code 7 give "Failed adding
        // geofences: [a] (statusCode=7)".
        return String.format("Failed adding geofences: %1$s (statusCode=%2$d)", geofenceIds, statusCode);
    }

    public static String geofences_action_remove(Object geofenceIds)
    {
        return String.format("Queuing removal of registered geofences: %1$s", geofenceIds);
    }

    public static String geofences_action_remove_success(Object geofenceIds)
    {
        return String.format("Successfully removed registered geofences: %1$s", geofenceIds);
    }

    public static String geofences_action_remove_fail(Object geofenceIds, int statusCode)
    {
        return String.format("Failed removing geofences: %1$s (statusCode=%2$d)", geofenceIds, statusCode);
    }

    public static String geofences_action_stop()
    {
        return "Queueing Geofence service stop";
    }

    public static String geofence_action_stop_successful()
    {
        return "Geofence service stopped";
    }

    public static String geofence_event_received(Object data)
    {
        // data goes through %s, so any event object prints through its toString.
        return String.format("Received geofence event: %1$s", data);
    }

    public static String location_client_not_connected()
    {
        return "Location client is not connected";
    }

    public static String request_location_client_disconnect()
    {
        return "Requesting to disconnect from location client";
    }

    public static String clear_pending_actions()
    {
        // The text warns that outstanding queued actions are dropped.
        return "Clearing pendings actions. Any outstanding actions will be lost.";
    }

    public static String process_pending_action(Object geofenceAction)
    {
        return String.format("Processing pending action: %1$s", geofenceAction);
    }

    public static String process_pending_action_none()
    {
        return "No more pending actions";
    }

    public static String connection_error_code(int _errorCode)
    {
        // Formats a raw code with %d; for example, 7 gives "Connection failure error code: 7".
        return String.format("Connection failure error code: %1$d", _errorCode);
    }

    public static String connection_error_disabled()
    {
        // GeofenceTransitionText.errorCodeToText chooses among these connection_error texts. Codes
        // 1 through 11 each map to one text, and any other code maps to connection_error_unknown.
        return "Google Play services is disabled";
    }

    public static String connection_error_internal()
    {
        return "An internal error occurred";
    }

    public static String connection_error_invalid()
    {
        return "The version of Google Play services on this device is not authentic";
    }

    public static String connection_error_invalid_account()
    {
        return "The specified account name is invalid";
    }

    public static String connection_error_license_check_failed()
    {
        return "The app is not licensed to the user";
    }

    public static String connection_error_message(String _errorMessage)
    {
        // _errorMessage goes through %s, so a null message prints as "null".
        return String.format("Connection failure error message: %1$s", _errorMessage);
    }

    public static String connection_error_misconfigured()
    {
        return "The application is misconfigured";
    }

    public static String connection_error_missing()
    {
        return "Google Play services is missing";
    }

    public static String connection_error_needs_resolution()
    {
        return "Additional resolution is required";
    }

    public static String connection_error_network()
    {
        return "A network error occurred";
    }

    public static String connection_error_outdated()
    {
        return "Google Play services is out of date";
    }

    public static String connection_error_sign_in_required()
    {
        return "The user is not signed in";
    }

    public static String connection_error_unknown()
    {
        return "An unknown error occurred";
    }

    public static String start_geofence_manager()
    {
        return "Starting the Geofence manager";
    }

    public static String stop_geofence_manager()
    {
        return "Stopping the Geofence manager";
    }

    public static String unknown_geofence_transition()
    {
        return "Unknown Transition";
    }

    public static String not_connected()
    {
        // Text for a request made before the Google API client has connected; it tells the caller
        // to try again.
        return "GoogleApiClient no yet connected. Try again.";
    }

    public static String geofence_not_available()
    {
        return "Geofence service is not available now";
    }

    /**
     * This text and the next report limit failures: too many registered geofences, or too many
     * PendingIntents passed to addGeofences().
     */
    public static String geofence_too_many_geofences()
    {
        return "Your app has registered too many geofences";
    }

    public static String geofence_too_many_pending_intents()
    {
        return "You have provided too many PendingIntents to the addGeofences() call";
    }

    public static String unknown_geofence_error()
    {
        return "Unknown error: the Geofence service is not available now";
    }

    public static String permissions_fine_location_error()
    {
        // Text for a location permission failure; it names ACCESS_FINE_LOCATION as the permission
        // that geofences need.
        return "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences";
    }
}
