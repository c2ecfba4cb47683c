/*
 * Keeps a queue of geofence add and remove actions for the Google Play Services location API and
 * runs them one at a time over a single GoogleApiClient. Every successful change is mirrored in
 * the local geofences map. Public calls enqueue a Runnable and call processNextAction(null). Each
 * action's result callback then calls processNextAction with that action, which starts the next
 * one, so only one request is in flight at a time. Every queue operation is skipped while
 * registered is false. Transition broadcasts arrive through LocalBroadcastManager and are matched
 * against the geofences map before they reach the notifier and the analytics logger.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager_v5 implements GeofenceManager {

	// static vars
	public static final String TAG = "Proximity.GeofenceManager_v5";
	/**
	 * Created on the first getInstanceForApplication call; every later call returns it, whatever
	 * context is passed.
	 */
	private static GeofenceManager_v5 instance;
	
	/**
	 * Get an instance of the GeofenceManager which interfaces with the Google Play Services API.
	 * @param context the in which the GeofenceManager is operating.
	 * @return the singleton instance of the GeofenceManager..
	 */
	public static GeofenceManager_v5 getInstanceForApplication(Context context) throws GooglePlayServicesException {
		// The context is used only when the instance is first built; if the constructor throws
		// GooglePlayServicesException, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new GeofenceManager_v5(context);
		}
		return instance;
	}
	
	static void log(String tag, String message) { GeofenceServiceManager.logd(tag, message); }
	public static void debugOn() { GeofenceServiceManager.debugOn(); }
	public static void debugOff() { GeofenceServiceManager.debugOff(); }

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
	private static boolean initialized = false;
	private final Context context;
	private GoogleApiClient googleApiClient;

	private PendingIntent pendingIntent;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * The action now running, or null when idle; processNextAction compares against it so that a
	 * second action does not start while one is in flight.
	 */
	private Runnable pendingAction;
	/**
	 * FIFO of actions waiting to run; processNextAction polls it and runs each action in turn.
	 */
	private Queue<Runnable> pendingActions;
	/**
	 * Regions confirmed by the location API, keyed by request id; only a successful add callback
	 * adds to it, and only a successful remove callback takes entries out.
	 */
	private Map<String, ProximityKitGeofenceRegion> geofences;
	private ProximityKitGeofenceNotifier geofenceNotifier;
	/**
	 * Set by registerReceiver and cleared by unregisterReceiver; while false, enqueueAction and
	 * processNextAction do nothing.
	 */
	private boolean registered;
	private AnalyticsLogger analyticsLogger;

	private IntentFilter broadcastFilter;

	@Override
	public void clearGeofences() {
		// Nothing is queued when no geofences have been confirmed, because the remove-all action
		// would send an empty id list.
		if (isRegistered() && !geofences.isEmpty()) {
			log(TAG, StringResources.geofences_action_remove(extractGeofences(geofences)));

			enqueueAction(createRemoveAllAction());
			// With null, the queue starts only if nothing is running; otherwise the running
			// action's callback picks this one up later.
			processNextAction(null);
		}
	}

	@Override
	public void clearNotifier() {
		log(TAG, "clearing geofenceNotifier.");
		geofenceNotifier = null;
	}

	@Override
	public ProximityKitGeofenceRegion getGeofence(String id) {
		// Returns null for an id that is not in the confirmed map.
		return geofences.get(id);
	}

	@Override
	public List<ProximityKitGeofenceRegion> getGeofences(List<String> ids) {
		// Unknown ids are dropped, so the result can be shorter than ids; a null list gives an
		// empty result.
		List<ProximityKitGeofenceRegion> result = new ArrayList<ProximityKitGeofenceRegion>();
		if (ids != null) {
			for (String id : ids) {
				ProximityKitGeofenceRegion region = geofences.get(id);
				if (region != null) result.add(region);
			}
		}
		return result;
	}

	@Override
	public void removeGeofences(List<ProximityKitGeofenceRegion> regions) {
		if (isRegistered() && !geofences.isEmpty()) {
			log(TAG, StringResources.geofences_action_remove(regions));

			// An empty or null request is logged but never queued.
			if (regions == null || regions.size() == 0) {
				return;
			}
			enqueueAction(createRemoveAction(regions));
			processNextAction(null);
		}
	}

	@Override
	public void addGeofences(List<ProximityKitGeofenceRegion> regions) {
		// Unlike removal, adding also needs a connected client at call time; otherwise the regions
		// are only logged and are not queued for later.
		if (getGoogleApiClient().isConnected() && isRegistered()) {
			log(TAG, StringResources.geofences_action_add(regions));

			enqueueAction(createAddAction(regions));
			processNextAction(null);
		} else {
			log(TAG, " googleApiClient not connected: " + !getGoogleApiClient().isConnected()
					+ ". or is not registered: " + !isRegistered());
		}
	}

	@Override
	public void resetGeofences(List<ProximityKitGeofenceRegion> regions) {
		if (isRegistered()) {
			// The copy keeps the confirmed map unchanged. Example: confirmed {A,B,C} and regions
			// [B,D] leave the copy as {A,C}; A and C are removed, then B and D are added.
			Map<String, ProximityKitGeofenceRegion> copy = new HashMap<String, ProximityKitGeofenceRegion>(geofences);

			for (ProximityKitGeofenceRegion region : regions) {
				log(TAG, "resetGeofences. " + region.getRequestId());
				copy.remove(region.getRequestId());
			}

			List<ProximityKitGeofenceRegion> current = new ArrayList<ProximityKitGeofenceRegion>(copy.values());
			removeGeofences(current);
			// Removal is queued first, so the add runs only after the remove callback moves the
			// queue on.
			addGeofences(regions);
		}
	}

	/**
	 * Sets the listener for the geofence events.
 	 * @param geofenceNotifier the listener
	 */
	@Override
	public void setNotifier(ProximityKitGeofenceNotifier geofenceNotifier) {
		log(TAG, "Setting notifier to: " + geofenceNotifier);
		this.geofenceNotifier = geofenceNotifier;
	}
	
	/**
	 * Starts the GeofenceManager: Connects the Google Play Services GoogleApiClient.
	 */
	@Override
	public void start() {
		log(TAG, StringResources.start_geofence_manager());
		if (!getGoogleApiClient().isConnected()) {
			log(TAG, "googleApiClient was not connected. connecting now");
			// connect() returns before the connection is made; queued actions start from
			// onConnected.
			getGoogleApiClient().connect();
		}
		// Registering sets registered, which every public operation checks.
		registerReceiver();
	}
	
	@Override
	public void stop() {
		log(TAG, StringResources.stop_geofence_manager());

		// Remove-all is queued ahead of the stop action, so geofences are removed before the
		// client disconnects.
		clearGeofences();

		log(TAG, StringResources.geofences_action_stop());

		// Runs as the last queued action; it unregisters the receiver and never calls
		// processNextAction, so the queue stays idle until start() registers again.
		Runnable action = new Runnable() {

			@Override
			public void run() {
				unregisterReceiver();
				pendingAction = null;
				log(TAG, StringResources.geofence_action_stop_successful());
				// Anything queued after the stop action is thrown away, not run.
				if (!pendingActions.isEmpty()) {
					Log.w(TAG, StringResources.clear_pending_actions());
					pendingActions.clear();
				}

				if (googleApiClient != null) {
					log(TAG, StringResources.request_location_client_disconnect());
					googleApiClient.disconnect();
				}
			}
		};

		enqueueAction(action);
		processNextAction(null);
	}

	// private helper methods
	private Map<String, ProximityKitGeofenceRegion> toRegionMap(List<ProximityKitGeofenceRegion> regions) {
		// Keyed by request id, so a later region with the same id replaces an earlier one.
		Map<String, ProximityKitGeofenceRegion> results = new HashMap<String, ProximityKitGeofenceRegion>();
		for (ProximityKitGeofenceRegion region : regions) {
			results.put(region.getRequestId(), region);
		}
		return results;
	}

	private Runnable createRemoveAction(final List<ProximityKitGeofenceRegion> geofences) {
		// The map is built when the action is created, so later changes to the caller's list do
		// not change what gets removed.
		final Map<String, ProximityKitGeofenceRegion> regionMap = toRegionMap(geofences);

		return new Runnable() {

			@Override
			public void run() {
				if (!getGoogleApiClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					// When the client is disconnected, the removal is only logged as failed, with
					// code -1.
					Log.e(TAG, StringResources.geofences_action_remove_fail(regionMap.values(), -1));
				} else {
					try {
						List<String> regionIds = new ArrayList<String>();
						for (ProximityKitGeofenceRegion region : regionMap.values()) {
							regionIds.add(region.getRequestId());
						}
						PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(getGoogleApiClient(), regionIds);
						// The callback receives this action as next, so processNextAction finds
						// that it matches pendingAction and moves the queue on.
						result.setResultCallback(createRemoveCallback(this, regionMap));
					} catch (SecurityException ex) {
						// A SecurityException from the API is logged as a location permission
						// error, and no callback is set, so the queue moves on here.
						Log.e(TAG, StringResources.permissions_fine_location_error(), ex);
						processNextAction(this);
					}
				}
			}
		};
	}

	private Runnable createRemoveAllAction() {
		return new Runnable() {

			@Override
			public void run() {
				if (!getGoogleApiClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), -1));
				}

				try {
					List<String> regionIds = new ArrayList<String>();
					// Ids are read from the confirmed map when the action runs, not when it was
					// queued.
					for (ProximityKitGeofenceRegion region : geofences.values()) {
						regionIds.add(region.getRequestId());
					}

					PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(getGoogleApiClient(), regionIds);
					// The callback snapshots the confirmed map now, so on success it removes the
					// entries whose ids were just sent.
					result.setResultCallback(createRemoveCallback(this, geofences));
				} catch (SecurityException ex) {
					Log.e(TAG, StringResources.permissions_fine_location_error(), ex);
					processNextAction(this);
				}
			}
		};
	}

	private ResultCallback<Status> createRemoveCallback(final Runnable next, final Map<String, ProximityKitGeofenceRegion> geofences) {

		// The callback works on this snapshot of the regions; null gives an empty snapshot.
		final Map<String, ProximityKitGeofenceRegion> removedRegions = new HashMap<String, ProximityKitGeofenceRegion>();
		if (geofences != null)
			removedRegions.putAll(geofences);

		return new ResultCallback<Status>() {

			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					log(TAG, StringResources.geofences_action_remove_success(removedRegions.values()));

					for (String id : removedRegions.keySet()) {
						// Qualified with the outer class because the parameter named geofences
						// hides the field.
						GeofenceManager_v5.this.geofences.remove(id);
					}
				} else {
					Log.e(TAG, StringResources.geofences_action_remove_fail(removedRegions.values(), status.getStatusCode()));
				}

				// Called on both success and failure, so the queue moves on either way.
				processNextAction(next);
			}
		};
	}

	/**
	 * Turns each region into its Play Services Geofence through asGeofence and keeps the list
	 * order.
	 */
	private List<Geofence> toGeofences(List<ProximityKitGeofenceRegion> regions) {
		List<Geofence> results = new ArrayList<Geofence>();
		for (ProximityKitGeofenceRegion region : regions) {
			results.add(region.asGeofence());
		}
		return results;
	}

	private Runnable createAddAction(final List<ProximityKitGeofenceRegion> regions) {
		// Snapshot taken when the action is created; the add callback records exactly these
		// regions.
		final Map<String, ProximityKitGeofenceRegion> regionMap = toRegionMap(regions);

		return new Runnable() {

			@Override
			public void run() {
				if (!getGoogleApiClient().isConnected()) {
					Log.e(TAG, StringResources.location_client_not_connected());
					Log.e(TAG, StringResources.geofences_action_add_fail(regionMap.values(), -1));
				} else {
					List<Geofence> geofences = new ArrayList<Geofence>();

					// Nothing is sent to the API when there are no geofences to add; the queue then
					// moves on at once.
					for (ProximityKitGeofenceRegion region : regions) {
						geofences.add(region.asGeofence());
					}

					if (geofences.isEmpty()) {
						log(TAG, "No Geofences Defined.");
						processNextAction(this);
						return;
					}
					try {
						// Every geofence in one request uses the same PendingIntent, which targets
						// GeofenceService.
						PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(getGoogleApiClient(), toGeofences(regions), getPendingIntent());
						result.setResultCallback(createAddCallback(this, regionMap));
					} catch (SecurityException ex) {
						Log.e(TAG, StringResources.permissions_fine_location_error(), ex);
						processNextAction(this);
					}
				}
			}
		};
	}

	private ResultCallback<Status> createAddCallback(final Runnable next, final Map<String, ProximityKitGeofenceRegion> geofences) {
		return new ResultCallback<Status>() {

			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					log(TAG, StringResources.geofences_action_add_success(geofences.values()));

					// Regions are recorded only here, so a failed add leaves the local map
					// unchanged.
					GeofenceManager_v5.this.geofences.putAll(geofences);
				} else {
					Log.e(TAG, StringResources.geofences_action_add_fail(geofences.values(), status.getStatusCode()));
				}

				processNextAction(next);
			}
		};
	}

	private BroadcastReceiver getBroadcastReceiver() {
		// Built once, so registerReceiver and unregisterReceiver always work on the same
		// receiver instance.
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					log(TAG, StringResources.geofence_event_received(intent));

					log(TAG, "Calling notifier: " + geofenceNotifier);
					// Events that arrive with no notifier set are dropped, and analytics is
					// skipped too.
					if (geofenceNotifier != null) {

						String intentAction = intent.getAction();
						// getGeofences ignores ids missing from the confirmed map, so events for
						// regions it does not hold reach no listener.
						List<ProximityKitGeofenceRegion> regionList = getGeofences(intent.getStringArrayListExtra(GeofenceUtils.GEOFENCE_IDS));

						// Dwell and error broadcasts pass the filter but match neither branch, so
						// they are only logged.
						if (intentAction == GeofenceUtils.GEOFENCE_ENTER) {
							// Each region is reported to the notifier as an enter, then as a state
							// change, then to analytics if a logger is present.
							for (ProximityKitGeofenceRegion region : regionList) {
								geofenceNotifier.didEnterGeofence(region);
								geofenceNotifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.INSIDE, region);
								if (analyticsLogger != null) { analyticsLogger.didEnterGeofence(region); }
							}
						} else if (intentAction == GeofenceUtils.GEOFENCE_EXIT) {
							for (ProximityKitGeofenceRegion region : regionList) {
								geofenceNotifier.didExitGeofence(region);
								geofenceNotifier.didDetermineStateForGeofence(ProximityKitGeofenceNotifier.OUTSIDE, region);
								if (analyticsLogger != null) { analyticsLogger.didExitGeofence(region); }
							}
						}
					}
				}

			};
		}
		return this.broadcastReceiver;
	}

	private PendingIntent getPendingIntent() {
		if (pendingIntent == null) {
			Intent geofenceIntent = new Intent(context, GeofenceService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT; the result is cached, so every add request
			// uses this one service PendingIntent.
			pendingIntent = PendingIntent.getService(context, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	private GoogleApiClient getGoogleApiClient() {
		// Rebuilt here after onConnectionSuspended clears the field; the constructor builds the
		// first client the same way.
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(getConnectionCallbacks())
					.addOnConnectionFailedListener(getConnectionFailedListener())
					.build();
		}

		return googleApiClient;
	}

	private GoogleApiClient.OnConnectionFailedListener getConnectionFailedListener() {
		if (connectionFailedListener == null) {
			connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

				@Override
				public void onConnectionFailed(ConnectionResult result) {
					log(TAG, StringResources.connection_error_message(result.toString()));

					try {
						// Rechecks availability only to log why the connection failed; the
						// exception is caught here and not passed on.
						checkGooglePlayServices();
					} catch (GooglePlayServicesException ex) {
						Log.e(TAG, ex.getMessage());
					}
				}
			};
		}

		return this.connectionFailedListener;
	}

	private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks() {
		if (connectionCallbacks == null) {
			connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

				@Override
				public void onConnected(Bundle connectionHint) {
					log(TAG, StringResources.geofence_manager_connected());

					// Starts any actions that were queued while the client was connecting.
					processNextAction(null);
				}

				@Override
				public void onConnectionSuspended(int cause) {
					log(TAG, StringResources.geofence_manager_disconnected());
					// The suspended client is disconnected and dropped, so the next getGoogleApiClient
					// call builds a new, unconnected client, which processNextAction then connects.
					googleApiClient.disconnect();
					googleApiClient = null;
				}

			};
		}

		return this.connectionCallbacks;
	}

	/**
	 * Logs a warning on every call while unregistered, including calls from internal checks.
	 */
	private boolean isRegistered() {
		if (!registered) {
			Log.w(TAG, "Not registered with the geofence service. Ensure start() has been called.");
		}
		return registered;
	}

	/**
	 * Moves the queue forward. current is null when a caller starts the queue, or it is the action
	 * whose callback just finished. Example: A is running and B is queued. addGeofences calls with
	 * null and nothing happens, because pendingAction is A. A's callback then calls with A, which
	 * equals pendingAction, so B is polled and run.
	 */
	private void processNextAction(Runnable current) {
		if (isRegistered()) {
			if (pendingAction == null || current != null) {
				if (pendingAction == current) {

					if (pendingActions.peek() == null) {
						log(TAG, StringResources.process_pending_action_none());
						pendingAction = null;
					} else {
						if (getGoogleApiClient().isConnected()) {
							pendingAction = pendingActions.poll();
							if (pendingAction == null) {
								log(TAG, StringResources.process_pending_action_none());
							} else {
								log(TAG, StringResources.process_pending_action(pendingAction));
								pendingAction.run();
							}
						} else {
							// Clears pendingAction and connects without polling; onConnected calls
							// back here with null to run the action that is still queued.
							log(TAG, "connecting googleApiClient.");
							pendingAction = null;
							getGoogleApiClient().connect();
						}
					}
				} else {
					// Reached when a callback reports an action other than the running one; the
					// queue does not move.
					log(TAG, "Current Action: " + pendingAction + "\tActive Action: " + current);
					Log.w(TAG, "Looks like two actions are running at the same time.");
				}
			}
		}
	}

	private IntentFilter getIntentFilter() {
		if (broadcastFilter == null) {
			broadcastFilter = new IntentFilter();
			broadcastFilter.addCategory(GeofenceUtils.CATEGORY_GEOFENCE_SERVICES);
			broadcastFilter.addAction(GeofenceUtils.GEOFENCE_DWELL);
			broadcastFilter.addAction(GeofenceUtils.GEOFENCE_ENTER);
			broadcastFilter.addAction(GeofenceUtils.GEOFENCE_ERROR);
			broadcastFilter.addAction(GeofenceUtils.GEOFENCE_EXIT);
		}

		return broadcastFilter;
	}

	private void registerReceiver() {
		if (registered) return;
		LocalBroadcastManager.getInstance(context).registerReceiver(getBroadcastReceiver(), getIntentFilter());
		// Set after registration succeeds, which enables enqueueAction and processNextAction.
		registered = true;
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(getBroadcastReceiver());
		registered = false;
	}

	/**
	 * Used only to build the clearGeofences log message; sorting by request id gives the logged
	 * list a stable order.
	 */
	private List<Geofence> extractGeofences(Map<String, ProximityKitGeofenceRegion> regions) {
		log(TAG, "extractListFromMap. begin");
		List<Geofence> result = new ArrayList<Geofence>(regions.size());
		for (ProximityKitGeofenceRegion region : regions.values()) {
			result.add(region.asGeofence());
		}
		sortByRequestId(result);

		log(TAG, "extractListFromMap. end");
		return result;
	}

	private void sortByRequestId(List<Geofence> geofences) {
		class SortByRequestId implements Comparator<Geofence> {
			@Override
			public int compare(Geofence first, Geofence second) {
				return compareRequestIds(first, second);
			}

			public int compareRequestIds(Geofence g1, Geofence g2) {
				// Plain String ordering, so request id "b10" sorts before "b2".
				return g1.getRequestId().compareTo(g2.getRequestId());
			}
		}
		Collections.sort(geofences, new SortByRequestId());
	}

	private void enqueueAction(Runnable action) {
		// Actions offered while unregistered are dropped, not held until start().
		if (isRegistered()) {
			pendingActions.add(action);
		}
	}

	private GeofenceManager_v5(Context context) throws GooglePlayServicesException {
		// Stores the application context, which outlives any Activity passed in.
		this.context = context.getApplicationContext();

		// Runs before any other setup, so unavailable Play Services stops construction with
		// GooglePlayServicesException.
		checkGooglePlayServices();
		pendingIntent = null;
		pendingAction = null;
		pendingActions = new ConcurrentLinkedQueue<Runnable>();
		geofences = new HashMap<String, ProximityKitGeofenceRegion>();

		analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();

		googleApiClient = new GoogleApiClient
				.Builder(this.context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(getConnectionCallbacks())
				.addOnConnectionFailedListener(getConnectionFailedListener())
				.build();

		// The instance is registered at once, so queue operations work before start() is called.
		registerReceiver();
	}

	private void checkGooglePlayServices() throws GooglePlayServicesException {
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			// Every result other than SUCCESS gets the same exception; the specific code is not
			// kept.
			if (resultCode != ConnectionResult.SUCCESS) {
				throw new GooglePlayServicesException(StringResources.google_play_services_required());
			}
			log(TAG, StringResources.google_play_service_available());
		} catch (NoClassDefFoundError ex) {
			String message = StringResources.google_play_services_dependency_missing();
			throw new GooglePlayServicesException(message);
		}
	}
}
