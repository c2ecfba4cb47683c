/*
 * Stand-in for Google Play services (not served by any registry): status of a Play services
 * call; code 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    /**
     * Always false: the stand-in never offers a way to resolve a failure.
     */
    public boolean hasResolution() {
        return false;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
