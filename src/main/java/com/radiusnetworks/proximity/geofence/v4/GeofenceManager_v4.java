/*
 * Keeps a queue of geofence add and remove actions and runs them one at a time against a Play
 * Services location client, which it connects on demand. It also forwards geofence enter and exit
 * broadcasts to a notifier and to analytics. Each public method enqueues a Runnable and calls
 * processAction(null). processAction starts the head of the queue only when no action is current,
 * and each asynchronous result listener calls processAction with its own action to finish it and
 * start the next. The geofences map changes only inside those result listeners, and every
 * operation is a no-op with a warning unless register() has run.
 */
package com.radiusnetworks.proximity.geofence.v4;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceService;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GeofenceUtils;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager_v4 implements GeofenceManager {
  public static final String TAG = "Proximity." + GeofenceManager_v4.class.getSimpleName();

  /** Encapsulates a series of actions to be performed when connected to location services. */
  private Queue<Runnable> pendingActions;

  /** The action currently being run. */
  private Runnable currentAction;

  /** The singleton instance. */
  private static GeofenceManager_v4 instance = null;

  private static boolean initialized = false;

  /** Receives local geofence transition broadcasts. */
  private BroadcastReceiver receiver;

  /** Connection to Google Play Services for adding and removing geofences. */
  private LocationClient locationClient;

  /** Callback which is called when connection events occur. */
  private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;

  /**
   * Built once by getConnectionFailedListener and passed to every location client created, so a
   * discarded client does not lose its listeners.
   */
  private GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;

  /**
   * True between register() and unregister(); every public geofence operation, enqueueAction and
   * processAction check it through isRegistered().
   */
  private boolean registered;

  /**
   * Built once by getIntentFilter and reused whenever the receiver is registered.
   */
  private IntentFilter intentFilter;

  /** A pending intent to provide callbacks for geofence transition events. */
  private PendingIntent pendingIntent;

  /** Caching of the application context. */
  private final Context context;

  /** Validate the Google Play Services is available, then register for geofence events. */
  private GeofenceManager_v4(Context context) throws GooglePlayServicesException {
    // The application context is kept rather than the caller's, since the instance is a static
    // singleton that outlives any one component; the analytics logger below is still looked up
    // from the caller's context.
    this.context = context.getApplicationContext();
    // Runs before anything is allocated, so unavailable Play Services aborts construction with
    // GooglePlayServicesException and no receiver is registered.
    checkPlayServices();

    pendingIntent = null;
    locationClient = null;
    currentAction = null;
    pendingActions = new ConcurrentLinkedQueue<Runnable>();

    this.geofences = new HashMap<String, ProximityKitGeofenceRegion>();

    analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();

    // The instance is registered from creation, so start() is needed only after stop(); register()
    // is a no-op when already registered.
    register();
  }

  public static void debugOn() {
    GeofenceServiceManager.debugOn();
  }

  public static void debugOff() {
    GeofenceServiceManager.debugOff();
  }

  public static GeofenceManager_v4 getInstanceForApplication(Context context) throws GooglePlayServicesException {
    // If the constructor throws, instance stays null and the next call tries construction again.
    if (instance == null) {
      instance = new GeofenceManager_v4(context);
    }

    return instance;
  }

  private AnalyticsLogger analyticsLogger;

  static void log(String tag, String message) {
    GeofenceServiceManager.logd(tag, message);
  }

  /**
   * Add requested geofences describing the regions of interest.
   */
  @Override
  public void addGeofences(List<ProximityKitGeofenceRegion> geofences) {
    if (isRegistered()) {
      log(TAG, StringResources.geofences_action_add(geofences));

      // The action is queued first, and processAction(null) starts it only when no other action is
      // current; otherwise it waits until the running action's result listener advances the queue.
      enqueueAction(buildAddAction(geofences));

      processAction(null);
    }
  }

  /** Remove a list of geofences. */
  @Override
  public void removeGeofences(List<ProximityKitGeofenceRegion> geofences) {
    if (isRegistered()) {
      log(TAG, StringResources.geofences_action_remove(geofences));

      // A null or empty list enqueues nothing, which also keeps resetGeofences from issuing a
      // removal when nothing needs removing.
      if (geofences != null && geofences.size() != 0) {
        enqueueAction(buildRemoveAction(geofences));
        processAction(null);
      }
    }
  }

  /** Remove all registered geofences. */
  @Override
  public void clearGeofences() {
    if (isRegistered()) {
      log(TAG, StringResources.geofences_action_remove(this.geofences.values()));

      // Removal is by pending intent, so it covers every geofence added through getPendingIntent,
      // not only those in the local map.
      enqueueAction(buildRemoveAllAction());
      processAction(null);
    }
  }

  /** Reset the regions to track with new geofences. */
  @Override
  public void resetGeofences(List<ProximityKitGeofenceRegion> geofences) {
    if (isRegistered()) {
      final Map<String, ProximityKitGeofenceRegion> regionsToRemove;

      // Starts from a copy of every tracked region and drops those whose request id appears in the
      // new list, leaving only the regions to discard. For tracked A and B and a new list of B and
      // C, A is removed, and then both B and C are added.
      regionsToRemove = new HashMap<String, ProximityKitGeofenceRegion>(this.geofences);
      for (ProximityKitGeofenceRegion region : geofences) {
        regionsToRemove.remove(region.getRequestId());
      }

      removeGeofences(new ArrayList<ProximityKitGeofenceRegion>(regionsToRemove.values()));

      addGeofences(geofences);
    }
  }

  @Override
  public ProximityKitGeofenceRegion getGeofence(String requestId) {
    // Reads the local map, which holds only regions whose add the location service confirmed; an
    // unknown id gives null.
    return geofences.get(requestId);
  }

  @Override
  public List<ProximityKitGeofenceRegion> getGeofences(List<String> requestIds) {
    List<ProximityKitGeofenceRegion> results;

    results = new ArrayList<ProximityKitGeofenceRegion>();

    // A null id list yields an empty result, and untracked ids are skipped, so the result can be
    // shorter than the input.
    if (requestIds != null) {
      for (String requestId : requestIds) {
        final ProximityKitGeofenceRegion region;

        region = geofences.get(requestId);
        if (region != null) {
          results.add(region);
        }
      }
    }

    return results;
  }

  /** Start the Geofence Service. Use {@link #stop()} to terminate. */
  @Override
  public void start() {
    log(TAG, StringResources.start_geofence_manager());
    register();
  }

  /**
   * Clear all geofences, then unregister and disconnect from location services.
   */
  @Override
  public void stop() {
    log(TAG, StringResources.stop_geofence_manager());
    // The remove-all action is queued before the stop action, so unregistering and disconnecting
    // happen only after the removal result arrives.
    clearGeofences();
    log(TAG, StringResources.geofences_action_stop());

    enqueueAction(new Runnable() {
      @Override
      public void run() {
        // Runs as the last queued step: after unregister(), every later processAction and
        // enqueueAction is a no-op until start() registers again.
        unregister();
        // No result listener follows this action, so the current action is cleared here to let a
        // later start() process new actions.
        currentAction = null;

        log(TAG, StringResources.geofence_action_stop_successful());

        if (!pendingActions.isEmpty()) {
          Log.w(TAG, StringResources.clear_pending_actions());

          // Actions queued behind stop() are dropped rather than run after the disconnect.
          pendingActions.clear();
        }

        if (locationClient != null) {
          log(TAG, StringResources.request_location_client_disconnect());

          locationClient.disconnect();
        }
      }
    });

    processAction(null);
  }

  /** Listener for the didEnterGeofence, didExitGeofence and didDetermineStateForGeofence events */
  private ProximityKitGeofenceNotifier notifier;

  @Override
  public void setNotifier(ProximityKitGeofenceNotifier notifier) {
    log(TAG, "Setting notifier to: " + notifier);

    this.notifier = notifier;
  }

  @Override
  public void clearNotifier() {
    this.notifier = null;
  }

  /** Geofences currently registered, by request id. */
  private Map<String, ProximityKitGeofenceRegion> geofences;

  /**
   * Keys regions by request id; a later region with the same id replaces an earlier one.
   */
  private Map<String, ProximityKitGeofenceRegion> toRegionMap(List<ProximityKitGeofenceRegion> regions) {
    final Map<String, ProximityKitGeofenceRegion> map;

    map = new HashMap<String, ProximityKitGeofenceRegion>();
    for (ProximityKitGeofenceRegion region : regions) {
      map.put(region.getRequestId(), region);
    }

    return map;
  }

  /** Build an action to add the given geofences as regions of interest. */
  private Runnable buildAddAction(final List<ProximityKitGeofenceRegion> geofences) {
    final Map<String, ProximityKitGeofenceRegion> regionMap;

    // The id map is built at enqueue time and is what the result listener stores on success, while
    // the Geofence objects are built from the list only when the action runs.
    regionMap = toRegionMap(geofences);

    return new Runnable() {
      @Override
      public void run() {
        if (!getLocationClient().isConnected()) {
          Log.e(TAG, StringResources.location_client_not_connected());
          Log.e(TAG, StringResources.geofences_action_add_fail(regionMap.values(), -1));
        } else {
          List<Geofence> smartGeofences;

          smartGeofences = new ArrayList<Geofence>();
          for (ProximityKitGeofenceRegion geofence : geofences) {
            smartGeofences.add(geofence.asGeofence());
          }

          if (smartGeofences.isEmpty()) {
            log(TAG, "No Geofences Defined.");
            // With nothing to add, no callback will come, so the action finishes itself here to
            // let the queue move on.
            processAction(this);
          } else {
            // The result listener is given this action so it can hand it back to processAction as
            // the finished one.
            getLocationClient().addGeofences(new ArrayList<Geofence>(smartGeofences), getPendingIntent(), addResultListener(this, regionMap));
          }
        }
      }
    };
  }

  /** Returns the result of an attempt to add some geofences. */
  private LocationClient.OnAddGeofencesResultListener addResultListener(final Runnable runnable, final Map<String, ProximityKitGeofenceRegion> regions) {
    return new LocationClient.OnAddGeofencesResultListener() {
      @Override
      public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // Only a successful add enters the regions into the local map; on failure the map keeps
        // its prior contents, and in both cases the queue advances.
        if (statusCode == LocationStatusCodes.SUCCESS) {
          log(TAG, StringResources.geofences_action_add_success(regions.values()));

          geofences.putAll(regions);
        } else {
          Log.e(TAG, StringResources.geofences_action_add_fail(regions.values(), statusCode));
        }

        processAction(runnable);
      }
    };
  }

  /** Receiver that forwards geofence transitions to the notifier and analytics. */
  private BroadcastReceiver getReceiver() {
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          log(TAG, StringResources.geofence_event_received(intent));

          log(TAG, "Calling notifier: " + notifier);

          // With no notifier set, transitions are only logged, and analytics is skipped as well.
          if (notifier != null) {
            final String action;

            final List<ProximityKitGeofenceRegion> regions;

            action = intent.getAction();
            // Ids from the broadcast are resolved through the local map, so transitions for ids
            // this manager never confirmed are ignored.
            regions = getGeofences(intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS));

            // Dwell and error broadcasts pass the intent filter but match neither branch, so they
            // reach no notifier.
            if (GeofenceUtils.GEOFENCE_ENTER.equals(action)) {
              for (ProximityKitGeofenceRegion region : regions) {
                notifier.didEnterGeofence(region);
                // Each entered region produces an enter callback followed by a state callback with
                // INSIDE; exits mirror this with OUTSIDE.
                notifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.INSIDE, region);

                if (analyticsLogger != null) {
                  analyticsLogger.didEnterGeofence(region);
                }
              }
            } else if (GeofenceUtils.GEOFENCE_EXIT.equals(action)) {
              for (ProximityKitGeofenceRegion region : regions) {
                notifier.didExitGeofence(region);
                notifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.OUTSIDE, region);

                if (analyticsLogger != null) {
                  analyticsLogger.didExitGeofence(region);
                }
              }
            }
          }
        }
      };
    }

    return receiver;
  }

  /** Build an action to clear all actively tracked geofences. */
  private Runnable buildRemoveAllAction() {
    return new Runnable() {
      @Override
      public void run() {
        if (!getLocationClient().isConnected()) {
          Log.e(TAG, StringResources.location_client_not_connected());
          Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), -1));
        }

        // The listener gets no region map, so its by-pending-intent callback clears the whole
        // local map on success.
        getLocationClient().removeGeofences(getPendingIntent(),
                removeResultListener(this, null));
      }
    };
  }

  private IntentFilter getIntentFilter() {
    if (intentFilter == null) {
      intentFilter = new IntentFilter();
      intentFilter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
      intentFilter.addAction(GeofenceUtils.GEOFENCE_DWELL);
      intentFilter.addAction(GeofenceUtils.GEOFENCE_ENTER);
      intentFilter.addAction(GeofenceUtils.GEOFENCE_ERROR);
      intentFilter.addAction(GeofenceUtils.GEOFENCE_EXIT);
    }

    return intentFilter;
  }

  /** Get a pending intent for the geofence tracking services. */
  private PendingIntent getPendingIntent() {
    if (pendingIntent == null) {
      Intent detected;

      detected = new Intent(context, GeofenceService.class);

      // Request code 0, FLAG_UPDATE_CURRENT and a fixed target service make the cached instance
      // the one pending intent that adds and remove-all both refer to.
      pendingIntent = PendingIntent.getService(context, 0, detected, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    return pendingIntent;
  }

  /** Get the location client which should be used throughout. */
  private LocationClient getLocationClient() {
    // Created lazily and not connected here; processAction calls connect() when an action is
    // waiting and the client is not connected.
    if (locationClient == null) {
      locationClient = new LocationClient(context,
              getConnectionCallbacks(),
              getConnectionFailedListener());
    }

    return locationClient;
  }

  /** Build an action to remove the given geofences from regions of interest. */
  private Runnable buildRemoveAction(final List<ProximityKitGeofenceRegion> geofences) {
    final Map<String, ProximityKitGeofenceRegion> regionMap;

    regionMap = toRegionMap(geofences);

    return new Runnable() {
      @Override
      public void run() {
        if (!getLocationClient().isConnected()) {
          Log.e(TAG, StringResources.location_client_not_connected());
          Log.e(TAG, StringResources.geofences_action_remove_fail(regionMap.values(), -1));
        } else {
          // Removal is by request id, using the keys of the map built at enqueue time.
          getLocationClient().removeGeofences(new ArrayList<String>(regionMap.keySet()), removeResultListener(this, regionMap));
        }
      }
    };
  }

  /** Listener which validates the result of an attempt to remove some geofences. */
  private LocationClient.OnRemoveGeofencesResultListener removeResultListener(final Runnable onSuccess, final Map<String, ProximityKitGeofenceRegion> geofences) {
    final Map<String, ProximityKitGeofenceRegion> regionMap;

    // Copies the given map so later edits to the caller's map do not change what is removed; null,
    // as passed by the remove-all action, gives an empty map.
    regionMap = new HashMap<String, ProximityKitGeofenceRegion>();
    if (geofences != null) {
      regionMap.putAll(geofences);
    }

    return new LocationClient.OnRemoveGeofencesResultListener() {
      @Override
      public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] regionsDeleted) throws IllegalArgumentException, UnsupportedOperationException {
        if (statusCode == LocationStatusCodes.SUCCESS) {
          log(TAG, StringResources.geofences_action_remove_success(regionMap.values()));

          for (String key : regionMap.keySet()) {
            // Only ids in this listener's own map are dropped. The outer instance is named
            // explicitly because the parameter shadows the field.
            GeofenceManager_v4.this.geofences.remove(key);
          }
        } else {
          Log.e(TAG, StringResources.geofences_action_remove_fail(regionMap.values(), statusCode));
        }

        processAction(onSuccess);
      }

      @Override
      public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
        if (statusCode == LocationStatusCodes.SUCCESS) {
          log(TAG, StringResources.geofences_action_remove_success(GeofenceManager_v4.this.geofences.values()));

          GeofenceManager_v4.this.geofences.clear();
        } else {
          Log.e(TAG, StringResources.geofences_action_remove_fail(GeofenceManager_v4.this.geofences.values(), statusCode));
        }

        processAction(onSuccess);
      }
    };
  }

  /** Respond to connection failure events from Google Play Services connections. */
  private GooglePlayServicesClient.OnConnectionFailedListener getConnectionFailedListener() {
    if (connectionFailedListener == null) {
      connectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
          log(TAG, StringResources.connection_error_message(result.toString()));

          try {
            // Re-running the availability check only logs why Play Services may be unusable. The
            // queue is not retried here, and because processAction cleared the current action
            // before connecting, the next public call tries to connect again.
            checkPlayServices();
          } catch (GooglePlayServicesException exception) {
            Log.e(TAG, exception.getMessage());
          }
        }
      };
    }

    return connectionFailedListener;
  }

  /** Respond to connection events from Google Play Services connections. */
  private GooglePlayServicesClient.ConnectionCallbacks getConnectionCallbacks() {
    if (connectionCallbacks == null) {
      connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
          log(TAG, StringResources.geofence_manager_connected());

          // Resumes the queue: processAction cleared the current action before calling connect(),
          // so passing null here matches and the head action starts.
          processAction(null);
        }

        @Override
        public void onDisconnected() {
          log(TAG, StringResources.geofence_manager_disconnected());

          // Discarding the client makes getLocationClient build a fresh one with the same cached
          // callbacks for the next action.
          locationClient = null;
        }
      };
    }

    return connectionCallbacks;
  }

  /** Determine if we have successfully registered with the GeofenceService. */
  private boolean isRegistered() {
    if (!registered) {
      Log.w(TAG, "Not registered with the geofence service. Ensure start() has been called.");
    }

    return registered;
  }

  /** Run the next pending action once the given action has finished, connecting first if needed. */
  private void processAction(Runnable next) {
    if (isRegistered()) {
      final Runnable current;

      current = this.currentAction;
      // Proceeds only when current and next are the same action: both null means the queue is
      // idle, and equal non-null values mean the running action has finished. A null next while an
      // action runs does nothing, leaving new work queued until that action finishes; a mismatched
      // non-null next is only logged.
      if (current == null || next != null) {
        if (current != next) {
          log(TAG, "Current Action: " + current + "\tActive Action: " + next);
          Log.w(TAG, "Looks like two actions are running at the same time.");
        } else {
          final Runnable updatable;

          updatable = pendingActions.peek();
          if (updatable == null) {
            log(TAG, StringResources.process_pending_action_none());

            currentAction = null;
          } else if (!getLocationClient().isConnected()) {
            currentAction = null;

            getLocationClient().connect();
          } else {
            // Polled only once connected, and set as current before running so its result listener
            // can match it when it calls back.
            currentAction = pendingActions.poll();

            if (currentAction == null) {
              log(TAG, StringResources.process_pending_action_none());
            } else {
              log(TAG, StringResources.process_pending_action(currentAction));

              currentAction.run();
            }
          }
        }
      }
    }
  }

  /** Register with the underlying services for events. */
  private void register() {
    if (registered) return;
    LocalBroadcastManager.getInstance(context).registerReceiver(getReceiver(), getIntentFilter());

    registered = true;
  }

  /** Enqueue the given action if registered. */
  private void enqueueAction(Runnable updatable) {
    if (isRegistered()) {
      // When not registered, the action is dropped rather than kept for later.
      pendingActions.add(updatable);
    }
  }

  /**
   * Stops receiving geofence events.
   */
  private void unregister() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(getReceiver());

    registered = false;
  }

  /** Ensure we can connect to Google Play Services for the current Context. */
  private void checkPlayServices() throws GooglePlayServicesException {
    final int status;

    try {
      status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (status != ConnectionResult.SUCCESS) {
        final String message;

        message = StringResources.google_play_services_required();

        throw new GooglePlayServicesException(message);
      } else {
        log(TAG, StringResources.google_play_service_available());
      }
    } catch (NoClassDefFoundError error) {
      final String message;

      message = StringResources.google_play_services_dependency_missing();

      throw new GooglePlayServicesException(message);
    }
  }
}
