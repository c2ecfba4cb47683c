/*
 * Snapshot of a kit overlay's circle and attributes that converts into a Play services Geofence
 * watching both entry and exit.
 */
package com.radiusnetworks.proximity;

import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.model.KitOverlay;

import java.util.Map;

public class ProximityKitGeofenceRegion {
  private Double latitude;
  private Double longitude;
  private Double radius;
  private Map<String, String> attributes;
  
  public ProximityKitGeofenceRegion(KitOverlay overlay) {
    latitude = overlay.getLatitude();
    longitude = overlay.getLongitude();
    radius = overlay.getRadius();
    attributes = overlay.getAttributes();
  }

  public Double getLatitude() {
    return latitude;
  }
  
  public Double getLongitude() {
    return longitude;
  }
  
  public Double getRadius() {
    return radius;
  }
  
  public String getRequestId() {
    // The same coordinates and radius always give the same id; e.g. 40.0, -75.5 and 100.0 give
    // "Geofence:40.0,-75.5:100.0".
    return "Geofence:"+getLatitude()+","+getLongitude()+":"+getRadius();
  }
  
  public Map<String,String> getAttributes() {
    return attributes;
  }

  public Geofence asGeofence() {
    Geofence.Builder builder = new Geofence.Builder();
    builder.setRequestId(getRequestId());
    builder.setTransitionTypes((Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT));
    // The Double values are unboxed here, so a null coordinate or radius throws
    // NullPointerException; the radius is narrowed to float.
    builder.setCircularRegion(getLatitude(), getLongitude(), getRadius().floatValue());
    builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
    return builder.build();
  }
}
