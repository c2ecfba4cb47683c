/*
 * Callback contract for geofence enter, exit and state events; the state argument takes INSIDE (1)
 * or OUTSIDE (0).
 */
package com.radiusnetworks.proximity;

public interface ProximityKitGeofenceNotifier {
  public static final int INSIDE = 1;
  public static final int OUTSIDE = 0;
  public void didEnterGeofence(ProximityKitGeofenceRegion region);
  public void didExitGeofence(ProximityKitGeofenceRegion region);
  public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion region);
}
