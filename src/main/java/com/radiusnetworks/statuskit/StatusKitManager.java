package com.radiusnetworks.statuskit;

import android.content.Context;

import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

/**
 * The central Status Kit API
 */
public final class StatusKitManager {

  public final static int DEFAULT_THRESHOLD_SECONDS = 30;

  private final SessionStore store;
  private final int uploadThresholdSeconds;
  private final SessionUploader uploader;

  StatusKitManager(SessionStore store, SessionUploader uploader, int uploadThresholdSeconds) {
    this.store = store;
    this.uploadThresholdSeconds = uploadThresholdSeconds;
    this.uploader = uploader;
  }

  public void rangedBeacon(TrackableBeacon beacon, Calendar occurredAt) {
    store.recordSighting(beacon, occurredAt);
    uploadIfDue();
  }

  public void uploadEvents() {
    uploader.uploadPendingSessions(store);
  }

  private void uploadIfDue() {
    if (isUploadDue()) {
      uploadEvents();
    }
  }

  private boolean isUploadDue() {
    Calendar lastUploadTime = uploader.getLastUploadTime();
    return lastUploadTime == null || lastUploadTime.before(calendarSecondsAgo(uploadThresholdSeconds));
  }

  private Calendar calendarSecondsAgo(int seconds) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, -1 * seconds);
    return calendar;
  }

  /**
   * Used to build a manager
   */
  public static final class Builder {
    private final Context context;
    private final ApiConfig apiConfig;
    private Integer teamId;
    private int uploadThresholdSeconds;

    /**
     * Create a minimal API configuration
     *
     * @param url   Status Kit beacon events URL
     * @param token Status Kit API token
     * @return a {@link ApiConfig} with the given URL and token
     */
    public static ApiConfig asApiConfig(final String url, final String token) {
      if (url == null || token == null) {
        throw new NullPointerException("url and token cannot be null");
      }

      if (isBlank(url) || isBlank(token)) {
        throw new IllegalArgumentException("url and token cannot be empty strings");
      }

      return new ApiConfig(){
        @Override
        public String getUrl() {
          return url;
        }

        @Override
        public String getToken() {
          return token;
        }
      };
    }

    private static SessionStore createStore(Context context, Integer teamId) {
      return new BeaconSessionStore(context, teamId);
    }

    private static SessionUploader createUploader(final ApiConfig config) {
      return new HttpSessionUploader(new StatusKitApi(config));
    }

    private static boolean isBlank(String target) {
      return target == null || target.matches("\\A\\s*\\z");
    }

    /**
     * @param context   context used to open the local sessions database
     * @param apiConfig API configuration containing the URL and API Token
     */
    public Builder(Context context, ApiConfig apiConfig) {
      this.context = context;
      this.apiConfig = apiConfig;
      this.teamId = null;
      this.uploadThresholdSeconds = DEFAULT_THRESHOLD_SECONDS;
    }

    /**
     * @param teamId team id stored with the recorded sessions; may be null
     * @return builder
     */
    public Builder teamId(Integer teamId) {
      this.teamId = teamId;
      return this;
    }

    /**
     * @param seconds Minimum number of seconds between automatic uploads triggered by
     *                ranged beacons.
     * @return builder
     */
    public Builder uploadThresholdSeconds(int seconds) {
      this.uploadThresholdSeconds = seconds;
      return this;
    }

    /**
     * Builds a valid {@link StatusKitManager}
     *
     * @return a {@link StatusKitManager} built with this builder
     * @throws UnsupportedOperationException when the manager cannot be created with the
     *                                       configuration
     */
    public StatusKitManager build() {
      if (isBlank(apiConfig.getToken()) || isBlank(apiConfig.getUrl())) {
        throw new UnsupportedOperationException("The API Config is missing settings.");
      }

      return new StatusKitManager(
          createStore(context, teamId),
          createUploader(apiConfig),
          uploadThresholdSeconds
      );
    }
  }
}
