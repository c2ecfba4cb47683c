/*
 * One blocking JSON request over HttpURLConnection, as statuskit.api.StatusKitApi makes them:
 * JSON Accept/Content-Type headers, the token as `Authorization: Token token="..."`, 30 s
 * timeouts. Keeps the status code and the parsed reply (an empty object for an empty body).
 */
package com.radiusnetworks.proximity.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRequest {
  static final int TIMEOUT_MS = 30000;

  private final int responseCode;
  private final JSONObject body;

  private JsonRequest(int responseCode, JSONObject body) {
    this.responseCode = responseCode;
    this.body = body;
  }

  /**
   * @param token   API token, or null to send none
   * @param payload body to POST, or null for a GET
   */
  public static JsonRequest send(String url, String token, JSONObject payload) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("Accept", "application/json");
      if (token != null) {
        connection.setRequestProperty("Authorization", String.format("Token token=\"%s\"", token));
      }
      if (payload != null) {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(payload.toString().getBytes("UTF-8"));
        out.close();
      }
      int code = connection.getResponseCode();
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = in == null ? "" : read(in);
      return new JsonRequest(code, code < 400 && text.trim().length() > 0 ? new JSONObject(text) : new JSONObject());
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return bytes.toString("UTF-8");
  }

  public int getResponseCode() {
    return responseCode;
  }

  public boolean isSuccessful() {
    return responseCode >= 200 && responseCode < 300;
  }

  /**
   * The parsed reply of a successful request; an empty object otherwise.
   */
  public JSONObject getBody() {
    return body;
  }
}
