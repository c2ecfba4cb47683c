/*
 * Uploads the store's stale sessions through the API and, only when the response is successful,
 * records the upload time and deletes those sessions. A failed upload is logged and leaves both
 * the rows and the last upload time unchanged, so the next call retries.
 */
package com.radiusnetworks.statuskit;

import android.util.Log;

import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

final class HttpSessionUploader implements SessionUploader {
  private final StatusKitApi api;
  private Calendar lastUploadedAt;

  HttpSessionUploader(StatusKitApi api) {
    this.api = api;
    lastUploadedAt = null;
  }

  @Override
  public Calendar getLastUploadTime() {
    // Returns a copy so callers cannot shift the stored time.
    return lastUploadedAt == null ? null : (Calendar) lastUploadedAt.clone();
  }

  @Override
  public void uploadPendingSessions(SessionStore store) {
    // One instant serves both the query and the delete, so rows last detected after it survive.
    Calendar now = Calendar.getInstance();
    Response response = api.uploadSessions(store.findStaleSessions(now));

    if (response.isSuccessful()) {
      lastUploadedAt = now;
      store.deleteStaleSessions(now);
    } else {
      Log.e("SessionUploader", formatError(response));
    }
  }

  private String formatError(Response response) {
    return String.format(
        "%s (%d): %s",
        response.getStatusMessage(),
        response.getStatusCode(),
        response.getErrorDetails()
    );
  }
}
