/*
 * Looks up the configuration (kit URL and API token) for a configuration code: a GET of the code's
 * URL that names this device and the SDK version as query parameters. Keeps the HTTP status, any
 * exception, and on 200 the configuration parsed from {"api_token", "kit_url"}.
 */
package com.radiusnetworks.proximity.api;

import com.radiusnetworks.proximity.model.Configuration;

import java.net.URLEncoder;

public class ConfigurationApi {
  private final String url;
  private final String deviceId;
  private final String sdkVersion;
  private int responseCode = -1;
  private Exception exception;
  private Configuration configuration;

  public ConfigurationApi(String url, String deviceId, String sdkVersion) {
    this.url = url;
    this.deviceId = deviceId;
    this.sdkVersion = sdkVersion;
  }

  /**
   * Blocks until the server answered or the request failed.
   */
  public void request() {
    try {
      JsonRequest request = JsonRequest.send(url + "?device_id=" + URLEncoder.encode(String.valueOf(deviceId), "UTF-8")
          + "&sdk_version=" + URLEncoder.encode(sdkVersion, "UTF-8"), null, null);
      responseCode = request.getResponseCode();
      if (responseCode == 200) {
        configuration = Configuration.fromJson(request.getBody());
      }
    } catch (Exception e) {
      exception = e;
    }
  }

  public Exception getException() {
    return exception;
  }

  /**
   * @return the HTTP status, or -1 when there was none
   */
  public int getResponseCode() {
    return responseCode;
  }

  public Configuration getResponseConfiguration() {
    return configuration;
  }
}
