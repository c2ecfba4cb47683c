/*
 * Callback contract for ranging: the ranged beacons that match kit beacons, with the kit's data.
 */
package com.radiusnetworks.proximity;

import java.util.Collection;

/**
 * <p>
 * This is a Proximity Kit reimplementation of the altBeacon range notifier interface.
 * Instead of plain Beacons and a Region it returns ProximityKitBeacons and a
 * ProximityKitBeaconRegion carrying the kit's name and attributes.
 * </p>
 */

public interface ProximityKitRangeNotifier {
  public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);
}
