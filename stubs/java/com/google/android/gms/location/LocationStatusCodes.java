/*
 * Stand-in for Google Play services (not served by any registry): status codes of LocationClient
 * results.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {

    public static final int SUCCESS = 0;

    private LocationStatusCodes() {
    }
}
