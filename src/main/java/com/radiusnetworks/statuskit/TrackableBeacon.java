package com.radiusnetworks.statuskit;

import java.util.List;

/**
 * A beacon whose sightings Status Kit records and uploads.
 */
public interface TrackableBeacon {
  String getHardwareAddress();

  /**
   * @return the beacon's identifiers, as their string forms
   */
  List<Object> getIdentifiers();

  int getTypeCode();

  /**
   * @return battery level, or null when the beacon does not report one
   */
  Integer getBatteryLevel();
}
