/*
 * Unchecked exception carrying only a message.
 */
package com.radiusnetworks.proximity;

public class ProximityKitStateException extends RuntimeException {
  public ProximityKitStateException(String message) {
    super(message);
  }
}
