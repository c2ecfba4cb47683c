/*
 * Sends the analytics payload to the analytics URL as a JSON POST.
 */
package com.radiusnetworks.proximity.api;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAPI {
  /**
   * Blocks until the server answered.
   *
   * @param token API token to send, or null for none
   * @return the server's JSON reply on a 2xx status, null otherwise
   */
  public static JSONObject postDataJSON(JSONObject payload, String url, String token) throws IOException, JSONException {
    JsonRequest request = JsonRequest.send(url, token, payload);
    return request.isSuccessful() ? request.getBody() : null;
  }
}
