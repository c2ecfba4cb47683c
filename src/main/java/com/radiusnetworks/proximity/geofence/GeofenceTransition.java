/*
 * A version-neutral view of one geofence event. It lets GeofenceService, GeofenceUtils and
 * GeofenceTransitionText read the error state, transition type and triggering ids, whichever Play
 * services parser produced it.
 */
package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

import java.util.List;

public interface GeofenceTransition {
    public boolean hasError();
    public boolean isError();
    public boolean unknownType();
    public boolean isDwelling();
    public boolean didEnter();
    public boolean didExit();
    public int getErrorCode();
    public int getType();
    public List<String> getIds();
    public List<Geofence> getGeofences();
}
