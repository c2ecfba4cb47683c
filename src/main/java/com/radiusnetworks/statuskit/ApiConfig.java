package com.radiusnetworks.statuskit;

/**
 * Where and with which token Status Kit uploads beacon sessions.
 */
public interface ApiConfig {
  /**
   * @return Status Kit beacon events URL
   */
  String getUrl();

  /**
   * @return Status Kit API token
   */
  String getToken();
}
