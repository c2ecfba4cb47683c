/*
 * Wraps a geofence transition Intent from the location client. It reads the error code and
 * transition type once at construction, and extracts the triggering geofences and their request
 * ids lazily on first request, caching both.
 */
package com.radiusnetworks.proximity.geofence.v4;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofenceTransition_v4 implements GeofenceTransition {
  private Intent intent;

  private List<String> ids;

  private List<Geofence> geofences;

  private int errorCode;
  private int transitionType;

  public GeofenceTransition_v4(Intent intent) {
    super();

    this.intent = intent;
    this.errorCode = LocationClient.getErrorCode(this.intent);
    this.transitionType = LocationClient.getGeofenceTransition(this.intent);
  }

  public static GeofenceTransition_v4 getNewInstance(Intent intent) {
    return new GeofenceTransition_v4(intent);
  }

  @Override
  public int getType() {
    return this.transitionType;
  }

  @Override
  public List<String> getIds() {
    if (ids == null) {
      ids = new ArrayList<String>();

      // Ids follow the order of the triggering geofences, and an intent without any gives an empty
      // list.
      for (Geofence geofence : getGeofences()) {
        ids.add(geofence.getRequestId());
      }
    }

    return ids;
  }

  @Override
  public List<Geofence> getGeofences() {
    if (geofences == null) {
      List<Geofence> triggering = LocationClient.getTriggeringGeofences(this.intent);
      // A null result becomes an empty list, and a non-null one is wrapped as unmodifiable, so
      // callers cannot alter the cached list.
      geofences = triggering == null ? Collections.<Geofence>emptyList() : Collections.unmodifiableList(triggering);
    }

    return geofences;
  }

  @Override
  public int getErrorCode() {
    return this.errorCode;
  }

  @Override
  public boolean isError() {
    // An error code of -1 counts as no error; any other value counts as an error.
    return getErrorCode() != -1;
  }

  @Override
  public boolean hasError() {
    return isError();
  }

  @Override
  public boolean didEnter() {
    return getType() == Geofence.GEOFENCE_TRANSITION_ENTER;
  }

  @Override
  public boolean didExit() {
    return getType() == Geofence.GEOFENCE_TRANSITION_EXIT;
  }

  @Override
  public boolean isDwelling() {
    return getType() == Geofence.GEOFENCE_TRANSITION_DWELL;
  }

  @Override
  public boolean unknownType() {
    // True for any transition type other than enter, exit or dwell.
    return !(didEnter() || didExit() || isDwelling());
  }
}
