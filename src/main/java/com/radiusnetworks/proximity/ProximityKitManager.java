/*
 * Singleton that runs Proximity Kit. start() marks it running, starts geofences if enableGeofences
 * created a manager, starts beacon ranging through BeaconAdapter on API 18+, and syncs the kit
 * from the cloud. A successful sync updates beacon regions, replaces geofences and notifies the
 * sync notifier; failures go to a retry strategy chosen by how stale the last sync is. A
 * Handler-posted runnable repeats the sync each interval while running, and stop() clears that
 * state so it stops reposting.
 */
package com.radiusnetworks.proximity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.proximity.api.ConfigurationApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApiCallback;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.beacon.data.proximitykit.ProximityKitPersister;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.proximitykit.BeaconAdapter;

import java.util.Calendar;

public class ProximityKitManager {

  /**
   * Lower bound of five minutes enforced by setSyncInterval.
   */
  private static final long SYNC_INTERVAL_MINIMUM_MILLIS = 1000 * 60 * 5;
  /**
   * Static, so shared by every instance; it is both the period of scheduled syncs and the ceiling
   * of every backoff delay.
   */
  private static long syncIntervalMillis = 1000 * 60 * 60; // 1h
  private static ProximityKitManager instance = null;
  /**
   * Static and cleared by the constructor; it stays null, and geofences stay off, until
   * enableGeofences is called.
   */
  private static GeofenceManager geofenceManager = null;
  protected Context context;
  /**
   * Bound to the Looper of the thread that constructs the manager, so scheduled syncs and retries
   * run on that thread.
   */
  private Handler handler = new Handler();
  private Runnable syncRunnable;
  private boolean running = false;
  private Calendar lastSyncTime;
  private int maxRegionsBeforeRollup = -1;
  private RetryStrategy retryStrategy;
  private ProximityKitGeofenceNotifier geofenceNotifier;
  private ProximityKitSyncNotifier syncNotifier;
  private ProximityKitMonitorNotifier monitorNotifier;
  private ProximityKitRangeNotifier rangeNotifier;
  private Kit kit;
  private BeaconAdapter beaconAdapter;

  /**
   * Keeps the application context rather than the one passed in, and calls BeaconManager so its
   * instance exists before any other call.
   */
  protected ProximityKitManager(Context context) {
    this();
    reset();
    this.context = context.getApplicationContext();
    BeaconManager.getInstanceForApplication(this.context);
    geofenceManager = null;
  }

  protected ProximityKitManager() { }


  /**
   * Below API 9 this only logs; otherwise it stops and drops the manager, so a later start() skips
   * geofences.
   */
  public void disableGeofences() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      Log.w("ProximityKitManager", "disableGeofences(): Not supported prior to SDK 9. Method invocation will be"+
                                    "ignored.");
    } else {
      if(geofenceManager != null) {
        geofenceManager.stop();
        geofenceManager = null;
      }
    }

  }

  /**
   * Creates the geofence manager and hands it the current notifier but does not start it; start()
   * does that. A Play services problem propagates as GooglePlayServicesException.
   */
  public void enableGeofences() throws GooglePlayServicesException {
    geofenceManager = GeofenceServiceManager.getGeofenceManager(context);
    geofenceManager.setNotifier(geofenceNotifier);
  }

  /**
   * The first call creates the instance with its context; later calls return it and ignore their
   * argument.
   */
  public static ProximityKitManager getInstanceForApplication(Context context) {
    if (instance == null) {
      instance = new ProximityKitManager(context);
    }
    return instance;
  }
  private static long backoffDelay(int retries) {
    // Base 3: retry 1 waits 3 s, retry 2 waits 9 s, retry 5 waits 243 s.
    return exponentialBackoff(retries, 3);
  }
  private static long exponentialBackoff(int retries, int base) {
    // The delay is base to the power retries, in seconds, capped at syncIntervalMillis; e.g.
    // base 2 at attempt 9 gives 512000 ms, cut to 300000 when the interval is the five-minute
    // minimum.
    return Math.min((long)Math.pow(base, retries) * 1000, syncIntervalMillis);
  }

  public BeaconManager getBeaconManager() {
    return BeaconManager.getInstanceForApplication(context);
  }

  /**
   * Static; each feature has its own API level check, so on API 9 to 17 only geofence debugging is
   * turned on.
   */
  public static void debugOn() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      Log.w("ProximityKitManager", "debugOn(): Geofences are not supported prior to SDK 9. "+
            "No debugging information will be logged as they are disabled.");
    } else {
      GeofenceServiceManager.debugOn();
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Log.w("ProximityKitManager", "debugOn(): Beacons are not supported prior to SDK 18. "+
            "No debugging information will be logged as they are disabled.");
    } else {
      BeaconManager.setDebug(true);        

    }
  }

  /**
   * running must be set before sync(), which does nothing otherwise; the beacon adapter is created
   * once and reused across start calls.
   */
  public void start() {
    running = true;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      Log.w("ProximityKitManager", "Geofences Require Android API 9+. Geofences will not be enabled.");
    } else {
      if (getGeofenceManager() == null) {
        Log.i("ProximityKitManager", "Geofences are disabled");
      } else {
        getGeofenceManager().start();
      }
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Log.w("ProximityKitManager", "Beacon detection requites API Level 18+. Beacons will not be detected.");
    } else {
      if(beaconAdapter == null) {
        beaconAdapter = new BeaconAdapter(this, context);
      }
      beaconAdapter.start();
    }
    sync();
  }

  public void stop() {
    running = false;
    // The posted sync is taken off the handler, so a start() within the interval does not find it
    // still queued beside its own. reset() also clears lastSyncTime and the retry strategy, so the
    // next sync counts as stale.
    handler.removeCallbacks(syncRunnable);
    reset();
    if (getGeofenceManager() != null) {
      getGeofenceManager().stop();
    }
    if(beaconAdapter != null) {
      beaconAdapter.stop();
    }
  }

  /**
   * Reloads the license configuration from the context and announces the change before starting
   * again.
   */
  public void restart() {
    getBeaconManager().getLicenseManager().reconfigure(context);
    getBeaconManager().licenseChanged(context);
    start();
  }

  public void restart(String code) {
    // Requests a configuration with up to five retries; start() runs only once a configuration
    // arrives.
    fetchConfiguration(getBeaconManager().getLicenseManager().getConfiguration().getDeviceId(), code,5);
  }

  public void sync() {
    // Logs and does nothing when not running; otherwise syncs now and, on the first call after a
    // start, schedules repeats.
    if (!running) {
      Log.w("ProximityKitManager", "Call start() before attempting to manually sync.");
    } else {
      syncFromCloud();
      scheduleSync();
    }
  }

  public ProximityKitGeofenceNotifier getProximityKitGeofenceNotifier() {
    return geofenceNotifier;
  }

  public void setProximityKitGeofenceNotifier(ProximityKitGeofenceNotifier pkGeofenceNotifier) {
    geofenceNotifier = pkGeofenceNotifier;
    // Pushes the new notifier to an existing geofence manager; one created later gets it in
    // enableGeofences.
    if (getGeofenceManager() != null) {
      getGeofenceManager().setNotifier(geofenceNotifier);      
    }
  }

  public void setProximityKitMonitorNotifier(ProximityKitMonitorNotifier pkMonitorNotifier) {
    monitorNotifier = pkMonitorNotifier;
  }

  public ProximityKitMonitorNotifier getProximityKitMonitorNotifier() {
    return monitorNotifier;
  }
  
  public void setProximityKitRangeNotifier(ProximityKitRangeNotifier pkRangeNotifier) {
    rangeNotifier = pkRangeNotifier;
  }

  public ProximityKitRangeNotifier getProximityKitRangeNotifier() {
    return rangeNotifier;
  }
  
  

  public void setProximityKitSyncNotifier(ProximityKitSyncNotifier pkSyncNotifier) {
    syncNotifier = pkSyncNotifier;
  }

  public ProximityKitSyncNotifier getProximityKitSyncNotifier() {
    return syncNotifier;
  }

  public Kit getKit() {
    return kit;
  }

  public void setKit(Kit kit) {
    this.kit = kit;
  }
  
  public BeaconAdapter getBeaconAdapter() {
    return beaconAdapter;
  }

  /**
   * Both conditions matter: stop() clears running, and reset() clears syncRunnable.
   */
  private boolean isSyncScheduled() { return running && syncRunnable != null; }
  private void reset() {
    lastSyncTime = null;
    syncRunnable = null;
    running = false;
    retryStrategy = null;
  }

  private GeofenceManager getGeofenceManager() {
    return geofenceManager;
  }

  private void syncFromCloud() {
    if (!running) {
      Log.w("ProximityKitManager", "Cannot sync. The Proximity Kit manager is not running.");
      return;
    }
    // Keeps a strategy left by an earlier failure or picks a new one before loading.
    prepareRetryStrategy();
    ProximityKitPersister persister = new ProximityKitPersister(this, getBeaconManager().getLicenseManager(), context);
    persister.loadKitFromCloud(new ProximityKitSyncNotifier() {
      @Override
      public void didSync() {
        // The load may finish after stop(); its result is then ignored.
        if (!running) {
          Log.w("ProximityKitManager", "Cloud sync is done but the Proximity Kit manager is not running.");
          return;
        }
        Log.d("ProximityKitManager", "Loading from cloud with notifier: "+syncNotifier);
        lastSyncTime = Calendar.getInstance();
        // Success clears the strategy, so the next failure picks afresh; within two hours of this
        // sync that is NoRetry.
        retryStrategy = null;
        if (syncNotifier != null) { syncNotifier.didSync(); }
        if (getBeaconAdapter() != null) { getBeaconAdapter().updateRegions(); }
        // Geofences arrive with the kit map and are applied only when enableGeofences has created
        // a manager.
        if (getKit().getMap() != null) {
          if(getGeofenceManager() != null) {
            getGeofenceManager().resetGeofences(getKit().getMap().asGeofences());
          } else {
            Log.w("ProximityKitManager", "Geofences are disabled but were received from the cloud");
          }
            
        }
      }
      @Override
      public void didFailSync(Exception e) {
        Log.d("ProximityKitManager", "FAILED: Loading from cloud with notifier: "+syncNotifier);
        if (syncNotifier != null) { syncNotifier.didFailSync(e); }
        // The same strategy persists across consecutive failures, so LimitedRetry's attempt count
        // keeps rising until a sync succeeds. A load that fails after stop() or after another
        // load's success finds no strategy and schedules nothing.
        if (retryStrategy != null) { retryStrategy.retry(); }
      }
    });
  }

  public void setConfiguration(String pkApiUrl, String pkApiToken) {
    getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken);
  }

  public void setConfiguration(final String pkApiUrl, final String pkApiToken, final String pkAnalyticsUrl) {
    getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken, pkAnalyticsUrl);
  }

  /**
   * @param milliseconds Update interval with minimum value of 5 minutes
   */
  public void setSyncInterval(long milliseconds) {
    // Values at or below five minutes become five minutes, e.g. 60000 becomes 300000; the new
    // value applies from the next repost, not to a delay already queued.
    if(milliseconds <= SYNC_INTERVAL_MINIMUM_MILLIS) {
      milliseconds = SYNC_INTERVAL_MINIMUM_MILLIS;
    }

    syncIntervalMillis = milliseconds;
  }

  @Deprecated
  public void setMaxRegionsBeforeRollup(int regionCount) {
    // Only stored and returned; nothing here reads it.
    this.maxRegionsBeforeRollup = regionCount;    
  }

  @Deprecated
  public int getMaxRegionsBeforeRollup() {
    return maxRegionsBeforeRollup;
  }

  private void prepareRetryStrategy() {
    // An existing strategy is kept, so one picked for a run of failures is not replaced mid-run.
    if( retryStrategy == null ) {
      // Stale means no sync since the last reset or one older than two hours; then failures retry,
      // otherwise they wait for the next scheduled sync.
      if( isSyncStale() ) {
        retryStrategy = new LimitedRetry();
      } else {
        retryStrategy = new NoRetry();
      }
    }
  }

  private boolean isSyncStale() {
    return lastSyncTime == null || lastSyncTime.before( hoursAgo(2) );
  }

  private Calendar hoursAgo(int hours) {
    Calendar time = Calendar.getInstance();
    // Adding a negative count moves the time back, e.g. 14:00 minus 2 hours is 12:00.
    time.add(Calendar.HOUR, -hours);
    return time;
  }
  private void scheduleSync() {
    // Only the first call after reset creates and posts the runnable; later sync() calls reuse it,
    // so manual syncs do not multiply the schedule.
    if (syncRunnable == null) {
      syncRunnable = new Runnable() {
        public void run() {
          if( isSyncScheduled() ) {
            syncFromCloud();
            // Reposts itself while the manager runs, giving one sync per interval; the interval is
            // read afresh each time.
            handler.postDelayed(this, syncIntervalMillis);
          }
        }
      };
      handler.postDelayed(syncRunnable, syncIntervalMillis);
    }
  }
  private void fetchConfiguration(final String deviceId, final String code, final int maxRetries) {
      // Kickoff the asynchronous tasks in the main loop
      handler.post(new Runnable() {
        String url = getBeaconManager().getLicenseManager().getConfiguration().getConfigurationUrl()+code;
        int retryCount = 0;

        private Runnable asRunnable() {
          // Inside the callback, this means the callback, so this method supplies the runnable to
          // repost.
          return this;
        }

        public void run() {
          newConfigurationRequest( 
              new ConfigurationAsynchApiCallback() {
                public void requestComplete(ConfigurationApi request) {
                  // Any exception or a status other than 200 counts as failure; the notifier then
                  // gets the request's exception, which is null when only the status was wrong.
                  if ((request.getException() != null)||request.getResponseCode() != 200) {
                    Log.d("ProximityKitManager", "Failed to get configuration from proximity kit with code of "+code, request.getException());
                    if (syncNotifier != null) {
                      syncNotifier.didFailSync(request.getException());
                    }
                    // With maxRetries 5, retries come after 3, 9, 27, 81 and 243 seconds; after
                    // the fifth failure none is scheduled.
                    if(retryCount < maxRetries) {
                      retryCount++;
                      Log.d("ProximityKitManager", "Configuration Retry "+retryCount+" for "+url);
                      handler.postDelayed(asRunnable(), backoffDelay(retryCount));                      
                    }
                  } else {
                    Log.d("ProximityKitManager", "Changing the configuration to fetch from this url:"+request.getResponseConfiguration().getApiUrl());
                    // Success switches the license to the returned API url and token and calls
                    // start(), which syncs against them.
                    getBeaconManager().getLicenseManager().reconfigure(request.getResponseConfiguration().getApiUrl(), request.getResponseConfiguration().getToken());
                    start();
                  }
                }
              }
          ).execute();
        }
        public ConfigurationAsynchApi newConfigurationRequest(ConfigurationAsynchApiCallback callback) {
          ConfigurationApi api = new ConfigurationApi(url, deviceId, "0.6.2");
          return new ConfigurationAsynchApi(api, callback);          }

      });
  }

  private interface RetryStrategy {
    void retry();
  }
  private class NoRetry implements RetryStrategy  {
    /**
     * Failures while the last sync is recent are left to the regular schedule.
     */
    @Override public void retry() { }
  }
  private class LimitedRetry implements RetryStrategy  {
    /**
     * Up to ten retries after 2, 4, 8 and so on up to 1024 seconds, each capped at
     * syncIntervalMillis; later failures schedule nothing until a success clears the strategy.
     */
    int attempts = 0;
    int maxAttempts = 10;

    @Override public void retry() {
      if (attempts < maxAttempts ) {
        attempts++;
        handler.postDelayed(new Runnable() {
          public void run() { syncFromCloud(); }
        }, exponentialBackoff(attempts, 2));
      }
    }
  }
}
