/*
 * Checked exception that GeofenceServiceManager.getGeofenceManager throws when the SDK or the
 * declared Google Play services version is unsupported; its message gives the reason.
 */
package com.radiusnetworks.proximity.geofence;

public class GooglePlayServicesException extends Exception {
    public GooglePlayServicesException() {
        super();
    }

    public GooglePlayServicesException(String message) {
        super(message);
    }

    public GooglePlayServicesException(String message, Throwable cause) {
        super(message, cause);
    }

    public GooglePlayServicesException(Throwable cause) {
        super(cause);
    }
}
