/*
 * Receives the location client's connection events, which HomefronGeofenceApi forwards to it only
 * when a listener is set.
 */
package com.bravenix.hfresistancenetwork.geofences;

import com.google.android.gms.common.ConnectionResult;

public interface GoogleApiClientConnectionListener
{
    public void onApiClientConnected();
    public void onApiClientSuspended();
    public void onApiClientConnectionFailed(ConnectionResult connectionResult);
}
