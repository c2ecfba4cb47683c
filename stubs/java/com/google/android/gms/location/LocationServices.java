/*
 * Stand-in for Google Play services (not served by any registry): entry point of the location
 * APIs.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();

    public static final GeofencingApi GeofencingApi = new StandInGeofencingApi();

    private LocationServices() {
    }
}
