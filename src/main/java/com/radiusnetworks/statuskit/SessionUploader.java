/*
 * Sends a store's pending sessions and reports when it last succeeded.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;

interface SessionUploader {
  Calendar getLastUploadTime();

  void uploadPendingSessions(SessionStore store);
}
