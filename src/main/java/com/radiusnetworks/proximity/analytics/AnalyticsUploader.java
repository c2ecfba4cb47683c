/*
 * Gathers the unuploaded region sessions, geofence sessions and events from Analytics into one
 * JSON payload and posts it to the configured analytics URL on an AsyncTask. On success it asks
 * Analytics to mark those records uploaded. On failure it queues another upload 30 seconds later
 * on a Handler. postScheduled coordinates the retries: retryRunnable uploads only while it is set,
 * and scheduleRetry posts only while it is clear. The Configuration read once in the constructor
 * supplies the device id, the URL and the kit URL.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.api.AnalyticsAPI;
import com.radiusnetworks.proximity.licensing.Configuration;

import java.util.List;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsUploader {

    private static final String TAG = "AnalyticsUploader";

    /**
     * The flag check makes a retry that fires after a success or a skipped upload do nothing.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            if (postScheduled) {
                upload();
            }
        }
    };
    /**
     * 30000 ms, so each failed attempt waits 30 seconds.
     */
    private final long retryDelayMs = 30000;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so retries run upload
     * on that thread.
     */
    private final Handler retryHandler = new Handler();

    private Context appContext;
    private String analyticsDataName = "analytics_data";
    /**
     * True from the moment a retry is queued until an upload succeeds or is skipped for lack of a
     * URL or payload.
     */
    private boolean postScheduled = false;
    /**
     * True only while the POST inside doInBackground is in progress.
     */
    private boolean uploading = false;
    private Analytics analytics;
    private String kitId;

    private Configuration configuration;

    protected AnalyticsUploader(Context context, Analytics analytics) {
        this.appContext = context;
        this.analytics = analytics;
        ProximityKitManager kitManager = ProximityKitManager.getInstanceForApplication(context);

        configuration = kitManager.getBeaconManager().getLicenseManager().getConfiguration();

    }

    /**
     * Builds the payload: app_id, an empty partner_id, and a proximity_kit_events array holding
     * one object with kit_id, region_sessions and geo_region_sessions. Every exception is caught
     * and turned into a null return, which upload handles the same way as a missing URL.
     */
    private JSONObject buildPayload() {
        JSONObject analyticsJson = null;

        try {
            analyticsJson = new JSONObject();
            analyticsJson.put("app_id", configuration.getDeviceId());
            analyticsJson.put("partner_id", "");

            JSONArray analyticsValues = new JSONArray();
            JSONObject kitEvents = new JSONObject();
            kitEvents.put("kit_id", getKitId());
            kitEvents.put("region_sessions", regionSessionsJson());
            kitEvents.put("geo_region_sessions", geoRegionSessionsJson());

            analyticsValues.put(kitEvents);

            analyticsJson.put("proximity_kit_events", analyticsValues);

            JSONObject events = eventsJson();

            // Also put every event type array in the root of the JSON.
            for (Iterator<String> iter = events.keys(); iter.hasNext(); ) {
                String key = iter.next();

                if (events.has(key) && events.get(key) instanceof JSONArray) {
                    JSONArray event = (JSONArray) events.get(key);
                    analyticsJson.put(key, event);
                }
            }

            log(TAG, "getAnalyticsJson: " + analyticsJson.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error occured while building analytics message.", e);
            analyticsJson = null;
        } catch (Exception e) {
            Log.e(TAG, "Error occured while building analytics message.", e);
            analyticsJson =  null;
        }

        return analyticsJson;
    }

    private JSONArray regionSessionsJson() throws JSONException {
        JSONArray rtn = new JSONArray();

        List<RegionSession> regionSessions = analytics.getRegionSessionsToBeUploaded();

        for (RegionSession region :regionSessions)
            rtn.put(region.toJSON());

        return rtn;
    }

    private JSONArray geoRegionSessionsJson() throws JSONException {
        JSONArray rtn = new JSONArray();

        List<GeoRegionSession> geofences = analytics.getGeoRegionsToBeUploaded();

        for (GeoRegionSession gf :geofences)
            rtn.put(gf.toJSON());

        return rtn;
    }

    /**
     * Groups events by type. isNull is true for a key not yet present, so the first event of a
     * type creates its array. getJSONArray returns the array stored in rtn, so each later put adds
     * to it directly.
     */
    private JSONObject eventsJson() throws JSONException {
        JSONObject rtn = new JSONObject();

        List<Event> events = analytics.getEventsToBeUploaded();

        for (Event ev : events) {
            String eventType = ev.getEventType();

            // Initialize array for this event type, if necessary.
            if (rtn.isNull(eventType)) {
                rtn.put(eventType, new JSONArray());
            }

            JSONArray eventTypeArray = rtn.getJSONArray(eventType);
            eventTypeArray.put(ev.toJSON());
        }

        return rtn;
    }

    /**
     * Does nothing while a retry is pending, so this path keeps at most one retry queued.
     */
    protected void scheduleRetry() {
        if (!postScheduled) {
            postScheduled = true;
            retryHandler.postDelayed(retryRunnable, retryDelayMs);
        }
    }

    /**
     * The payload is built, and the database read, on the calling thread before the task starts. A
     * null URL or payload clears postScheduled and schedules no retry.
     */
    protected void upload() {
        final String url = configuration.getAnalyticsURL();
        final JSONObject payload = buildPayload();

        if (url == null || payload == null) {
            log(TAG, "No PKAnalyticsURL set in ProximityKit.plist, skipping upload");
            postScheduled = false;
        } else {
            // doInBackground runs the network call off the main thread. onPostExecute then runs on
            // the main thread with its result.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... args) {

                    Boolean rtn = false;

                    uploading = true;
                    JSONObject serverResults = null;

                    try {
                        serverResults = AnalyticsAPI.postDataJSON(payload, url, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occured while sending data to the server.", e);
                    }

                    uploading = false;

                    // An upload counts as successful only if the server returned a JSON object
                    // that can be printed with an indent of 3. An exception from postDataJSON
                    // leaves serverResults null, which counts as failure.
                    if (serverResults != null) {
                        try {
                            log("Analytics", "postAnalytics results: " + serverResults.toString(3));
                            rtn = true;
                        } catch (JSONException e) {
                            Log.e("Analytics", "postAnalytics FAILED with JSONException. ", e);
                            postScheduled = true;
                            retryHandler.postDelayed(retryRunnable, retryDelayMs);
                        }
                    }

                    return rtn;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        postScheduled = false;
                        // Marks records only after the server responded, so a failed post leaves
                        // them unuploaded and they are picked up again by the next buildPayload.
                        analytics.markSessionsAndEventsUploaded();
                    } else {
                        Log.e("Analytics", "postAnalytics FAILED.");
                        postScheduled = true;
                        // One retry at a time: drops one doInBackground may have posted already.
                        retryHandler.removeCallbacks(retryRunnable);
                        retryHandler.postDelayed(retryRunnable, retryDelayMs);
                    }
                }

            }.execute();
        }
    }

    /**
     * Takes the last path segment of the kit URL and caches it. String.split drops trailing empty
     * strings, so both "a/b/42" and "a/b/42/" give "42".
     */
    private String getKitId() {
        if (kitId == null) {
            // Extract the kit id from the end of the kit url
            String kitUrl = configuration.getKitUrl();
            String[] parts = kitUrl.split("/");
            kitId = parts[parts.length - 1];
        }
        return kitId;
    }

    // Convenience helper to call Analytics's static log method from within this class
    static void log(String tag, String message) {
        Analytics.logDebug(tag, message);
    }
}
