/*
 * Callback contract for kit syncs from the cloud: didSync once a kit is loaded and set on the
 * manager, didFailSync when loading or a configuration request failed (the exception may be null).
 */
package com.radiusnetworks.proximity;

public interface ProximityKitSyncNotifier {
  public void didSync();
  public void didFailSync(Exception e);
}
