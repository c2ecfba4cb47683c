/*
 * Callback contract for beacon region enter, exit and state events, each carrying a
 * ProximityKitBeaconRegion; the state argument takes INSIDE (1) or OUTSIDE (0).
 */
package com.radiusnetworks.proximity;

/**
 * <p>
 * This is a Proximity Kit reimplementation of the altBeacon register notifier interface.
 * Instead of returning a Region this will return a ProximityKitBeaconRegion with the matched beacon
 * so you don't have to whole range match yourself.
 * </p>
 */

public interface ProximityKitMonitorNotifier {
  public static final int INSIDE = 1;
  public static final int OUTSIDE = 0;
  public void didEnterRegion(ProximityKitBeaconRegion pkRegion);
  public void didExitRegion(ProximityKitBeaconRegion pkRegion);
  public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion pkRegion);
}
