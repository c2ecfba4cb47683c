/*
 * Handles geofence transitions delivered by the location service through the base service and
 * passes each fence id to HomefrontApi. Entering a fence reports it as entered. Exiting the user
 * fence means the device has left the radius around its last reported location, so the stored
 * geofence fetch marker is cleared and geofences are fetched again. Exiting any other fence
 * reports it as exited. Errors are only logged.
 */
package com.bravenix.hfresistancenetwork.geofences;

import android.util.Log;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;

public class HomefrontGeofenceReceiver extends ReceiveGeofenceTransitionIntentService
{
    @Override
    protected void onEnteredGeofences(String[] fenceIds)
    {
        for(String fenceId : fenceIds)
        {
            System.out.println("GEO fence enterred: " + fenceId);
            Log.d(HomefrontGeofenceReceiver.class.getName(), String.format("Entered this fence: %1$s", fenceId));
            HomefrontApi.getInstance(this).onEnteredGeofence(fenceId);
        }
    }

    @Override
    protected void onExitedGeofences(String[] fenceIds)
    {
        for(String fenceId : fenceIds)
        {
            // The user fence has no server-side counterpart, so it is handled here and is not
            // reported as an exit.
            if(HomefronGeofenceApi.USER_GEOFENCE.equals(fenceId) == true)
            {
                System.out.println("GEO exited USER radius... ");
                // The marker is cleared before fetchGeofences runs, so the fetch starts from a
                // cleared state.
                HomefrontApi.getInstance(this).clearLastFetch(HomefrontApi.LAST_FETCH_GEOFENCE);
                HomefrontApi.getInstance(this).fetchGeofences();
            }
            else
            {
                HomefrontApi.getInstance(this).onExitedGeofence(fenceId);
            }
            // Every exit is logged, including the user fence.
            Log.i(HomefrontGeofenceReceiver.class.getName(), String.format("Exited this fence: %1$s", fenceId));
        }
    }

    @Override
    protected void onError(int errorCode) {
        Log.e(HomefrontGeofenceReceiver.class.getName(), "Error: " + errorCode);
    }

}
