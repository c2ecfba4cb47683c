/*
 * Callback contract for reporting the Status of geofence add and remove requests.
 */
package com.bravenix.hfresistancenetwork.geofences;

import com.google.android.gms.common.api.Status;

public interface GeofencesAddRemoveListener
{
    public void onGeofencesAddedSuccessful(Status cause);
    public void onGeofencesRemovedSuccessful(Status cause);
}
