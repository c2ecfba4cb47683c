/*
 * Unchecked exception for licensing failures, carrying a message and, optionally, the underlying
 * cause.
 */
package com.radiusnetworks.proximity.licensing;

/**
 * Generic Exception related to ProximityKit licensing
 */
public class LicensingException extends RuntimeException {
	public LicensingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LicensingException(String detailMessage) {
		super(detailMessage);
	}
}
