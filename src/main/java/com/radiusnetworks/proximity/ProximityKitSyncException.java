/*
 * Checked sync failure, built from a message or wrapping another exception.
 */
package com.radiusnetworks.proximity;

public class ProximityKitSyncException extends Exception {
  public ProximityKitSyncException(String message) { super(message); }
  public ProximityKitSyncException(Exception e) { super(e); }
}
