/*
 * Stand-in for Google Play services (not served by any registry): the Geofence built by
 * Geofence.Builder. Its getters let tests inspect what the app registered.
 */
package com.google.android.gms.location;

public final class StandInGeofence implements Geofence {

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationDuration;
    private final int notificationResponsiveness;
    private final int loiteringDelay;

    StandInGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
            long expirationDuration, int notificationResponsiveness, int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationDuration = expirationDuration;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Radius in meters. */
    public float getRadius() {
        return radius;
    }

    /** Bit set of GEOFENCE_TRANSITION_ENTER, _EXIT and _DWELL. */
    public int getTransitionTypes() {
        return transitionTypes;
    }

    /** Duration in ms, or NEVER_EXPIRE. */
    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getNotificationResponsiveness() {
        return notificationResponsiveness;
    }

    /** Loitering delay in ms, -1 when not set. */
    public int getLoiteringDelay() {
        return loiteringDelay;
    }
}
