package com.radiusnetworks.statuskit.api;

import com.radiusnetworks.statuskit.ApiConfig;
import com.radiusnetworks.statuskit.db.BeaconSession;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusKitApi {

  public static final Response NOTHING_TO_UPLOAD = new Response() {
    @Override
    public String getErrorDetails() {
      return null;
    }

    @Override
    public int getStatusCode() {
      return Response.NULL_STATUS_CODE;
    }

    @Override
    public String getStatusMessage() {
      return "Nothing to upload";
    }

    @Override
    public boolean isError() {
      return false;
    }

    @Override
    public boolean isSuccessful() {
      return true;
    }
  };

  /**
   * The default connection timeout in milliseconds.
   */
  static int CONNECT_TIMEOUT_MS = 30000;
  /**
   * The default read timeout in milliseconds.
   */
  static int READ_TIMEOUT_MS = 30000;

  private final String url;
  private final String authorizationHeader;

  /**
   * Create a new instance with the given {@link ApiConfig}
   *
   * @param config API configuration containing the URL and API token; must not be null
   */
  public StatusKitApi(ApiConfig config) {
    if (config == null) {
      throw new NullPointerException("A Status Kit API configuration is required");
    }

    this.url = config.getUrl();
    this.authorizationHeader = String.format("Token token=\"%s\"", config.getToken());
  }

  /**
   * Upload a pending list of {@link BeaconSession}s to the server.
   * This method will block until an HTTP status code is returned or an error occurs.
   * The pending list of events can be empty.
   *
   * @param pending An iterator over a list of {@link BeaconSession}s
   * @return a {@link Response}
   */
  public Response uploadSessions(Iterator<BeaconSession> pending) {
    if (pending == null)
      return NOTHING_TO_UPLOAD;

    // Build the list of event JSON objects
    JSONArray pendingEvents = new JSONArray();
    try {
      while (pending.hasNext()) {
        BeaconSession session = pending.next();
        JSONObject event = session.toJSONObject();
        pendingEvents.put(event);
      }
    } catch (JSONException e) {
      return Response.exceptionResponse(e);
    }

    if (pendingEvents.length() == 0)
      return NOTHING_TO_UPLOAD;

    HttpURLConnection connection = null;
    Response response;

    try {
      // Establish the request body
      JSONObject payload = new JSONObject();
      payload.put("beacon_status_events", pendingEvents);

      // Open the connection
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", authorizationHeader);
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);

      connection.setDoOutput(true);
      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
          connection.getOutputStream()
      ));
      w.write(payload.toString());
      w.close();
      connection.connect();

      response = null;
    } catch (Exception ex) {
      ex.printStackTrace();
      response = Response.exceptionResponse(ex);
    }

    if (connection != null) {
      if (response == null) {
        response = Response.httpResponse(connection);
      }
      // Close the connection
      connection.disconnect();
    }

    return response;
  }
}
