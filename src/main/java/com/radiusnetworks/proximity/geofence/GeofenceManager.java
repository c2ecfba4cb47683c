/*
 * Declares the contract for a geofence controller. It can attach or clear a notifier, start and
 * stop, look regions up by place id, and add, remove, replace or clear the registered set.
 * GeofenceServiceManager returns an implementation of it chosen by the Play services version.
 */
package com.radiusnetworks.proximity.geofence;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.List;

public interface GeofenceManager {
    public void setNotifier(ProximityKitGeofenceNotifier proximityKitGeofenceNotifier);
    public void clearNotifier();

    public void start();
    public void stop();

    public ProximityKitGeofenceRegion getGeofence(String placeId);
    public List<ProximityKitGeofenceRegion> getGeofences(List<String> placeIds);

    public void addGeofences(List<ProximityKitGeofenceRegion> geofences);
    public void removeGeofences(List<ProximityKitGeofenceRegion> geofences);
    public void resetGeofences(List<ProximityKitGeofenceRegion> geofences);
    public void clearGeofences();
}
