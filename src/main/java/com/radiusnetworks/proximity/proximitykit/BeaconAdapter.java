/*
 * Connects the proximity kit manager to the AltBeacon service. start only requests the bind; once
 * onBeaconServiceConnect runs, the adapter starts ranging and monitoring for each kit beacon that
 * has the matching flag. It then installs notifiers that turn raw AltBeacon callbacks into
 * ProximityKit beacons and regions, which go to the app's notifiers, the status kit adapter and
 * the analytics logger. The regions list records every Region started, so stopAllRegions can stop
 * and forget them before each update and on stop. The status kit adapter is rebuilt from the kit's
 * status URL and token on every region update and asked to upload its events on start, stop and
 * update.
 */
package com.radiusnetworks.proximity.proximitykit;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.StatusKitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconAdapter implements BeaconConsumer {
  /**
   * Type codes for getRegionsForKit, choosing beacons with ranging enabled (1) or monitoring
   * enabled (0).
   */
  protected static final int RANGING_REGION = 1;
  protected static final int MONITORING_REGION = 0;
  /**
   * Set only when the service connects, not when start requests the bind; until then stop and
   * updateRegions log and return.
   */
  private boolean bound;
  Context context;
  ProximityKitManager proximityKitManager;
  /**
   * Every Region handed out by getRegionsForKit, kept so stopAllRegions can stop each one and then
   * empty the list.
   */
  ArrayList<Region> regions;
  private BackgroundPowerSaver powerSaver;
  AnalyticsLogger analyticsLogger;
  /**
   * Null until refreshStatusKit finds a kit with both a status URL and token, and reset to null
   * when the kit lacks either; every use checks for null.
   */
  StatusKitAdapter statusKitAdapter;

  public BeaconAdapter(ProximityKitManager manager, Context context) {
    this.bound = false;
    this.context = context;
    this.proximityKitManager = manager;
    this.regions = new ArrayList<Region>();
    powerSaver = new BackgroundPowerSaver(context);
    // The logger comes from the application-wide Analytics instance; the notifiers still
    // null-check it before each call.
    analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();
  }

  /**
   * Binds to the beacon service; onBeaconServiceConnect then starts the
   * regions and chains the notifiers.
   */
  public void start() {
    if (this.bound) {
      Log.w("BeaconAdapter", "Already started and bound to a service.");
      return;
    }
    // Regions and notifiers are not set up here; that happens in onBeaconServiceConnect once the
    // manager calls back.
    this.proximityKitManager.getBeaconManager().bind(this);
    // Flushes events held by the current status kit adapter, if a kit with status settings has
    // already been loaded.
    if (statusKitAdapter != null) {
      statusKitAdapter.uploadEvents();
    }
  }

  /**
   * Stops all regions, clears the notifiers and unbinds from the beacon service.
   */
  public void stop() {
    if (!this.bound) {
      Log.w("BeaconAdapter", "Cannot stop beacon adapter. Not bound to any service.");
      return;
    }
    // Regions are stopped and notifiers cleared before unbinding, so those calls still reach the
    // bound beacon manager.
    stopAllRegions();
    clearNotifiers();
    this.proximityKitManager.getBeaconManager().unbind(this);
    if (statusKitAdapter != null) {
      statusKitAdapter.uploadEvents();
    }
    // Resetting the flag lets a later start bind again.
    this.bound = false;
  }

  /**
   * Refreshes the beacons we monitor and range, restarting all regions
   * of the current kit.
   */
  public void updateRegions() {
    if (!this.bound) {
      Log.w("BeaconAdapter", "Cannot update regions. Not bound to any service.");
      return;
    }
    // Stops and forgets the previous kit's regions first; without this, restarted regions would
    // pile up in the regions list and old ones would keep running.
    this.stopAllRegions();
    // Runs even when there is no kit, so pending events are still uploaded through the old
    // adapter.
    refreshStatusKit();

    // With no kit nothing is restarted, leaving ranging and monitoring stopped.
    if (proximityKitManager.getKit() == null) {
      return;
    }

    // A RemoteException for one region is logged and the loop moves on, so the other regions still
    // start.
    for (Region r : getRegionsForKit(RANGING_REGION)) {
      try {
        BeaconManager.logDebug("BeaconAdapter", "starting ranging for: " + r);
        proximityKitManager.getBeaconManager().startRangingBeaconsInRegion(r);
      } catch (RemoteException e) {
        Log.e("BeaconAdapter", "Failed to start ranging regions due to remote exception", e);
      }
    }

    for (Region r : getRegionsForKit(MONITORING_REGION)) {
      try {
        BeaconManager.logDebug("BeaconAdapter", "starting monitoring for: " + r);
        proximityKitManager.getBeaconManager().startMonitoringBeaconsInRegion(r);
      } catch (RemoteException e) {
        Log.e("BeaconAdapter", "Failed to start monitoring regions due to remote exception", e);
      }
    }
  }

  /**
   * Uploads pending events through the old adapter before replacing it; if the kit is null the
   * existing adapter is kept as it is.
   */
  private void refreshStatusKit() {
    if (statusKitAdapter != null) {
      statusKitAdapter.uploadEvents();
    }

    Kit kit = proximityKitManager.getKit();

    if (kit != null) {
      String statusURL = kit.getStatusURL();
      String statusToken = kit.getStatusToken();

      if (statusURL == null || statusToken == null) {
        statusKitAdapter = null;
      } else {
        StatusKitManager statusKit = new StatusKitManager.Builder(context, StatusKitManager.Builder.asApiConfig(statusURL, statusToken))
                                         .teamId(kit.getTeamId())
                                         .build();
        statusKitAdapter = new StatusKitAdapter(statusKit);
      }
    }

  }

  @Override
  public void onBeaconServiceConnect() {
    BeaconManager.logDebug("BeaconAdapter", "onBeaconServiceConnect");
    // The flag must be set before updateRegions, which returns early while unbound.
    this.bound = true;
    this.updateRegions();
    // Notifiers are installed after the regions have been started.
    this.chainNotifiers();
  }

  /**
   * Sets range and monitor notifiers on the beacon manager that pass
   * the callbacks on to the PK range and monitor notifiers, the status
   * kit and the analytics logger.
   */
  public void chainNotifiers() {
    BeaconManager.logDebug("BeaconAdapter", "Chaining notifiers");
    this.proximityKitManager.getBeaconManager().setRangeNotifier(new RangeNotifier() {
      @Override
      public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {
        // Without an app range notifier the whole callback is dropped, so the status kit and
        // analytics receive nothing either.
        if (proximityKitManager.getProximityKitRangeNotifier() == null) {
          Log.w("BeaconAdapter", "No PK Range notifier set.  Ignoring ranging callback");
          return;
        }
        KitBeacon kitRegion = KitBeacon.bestMatchingKitBeacon(proximityKitManager.getKit().getBeacons(), region);
        // The region handed to listeners is the kit's best match for the AltBeacon region.
        ProximityKitBeaconRegion proximityKitRegion = ProximityKitBeaconRegion.bestMatch(proximityKitManager.getKit().getBeacons(), region);
        Collection<ProximityKitBeacon> kitBeacons = new ArrayList<ProximityKitBeacon>();
        // Each ranged beacon is paired with its best-matching kit beacon; unmatched ones are
        // logged and left out, so 3 ranged beacons with 1 unmatched forward 2.
        for (org.altbeacon.beacon.Beacon b : beacons) {
          KitBeacon beaconKit = KitBeacon.bestMatchingKitBeacon(proximityKitManager.getKit().getBeacons(), b);
          if (beaconKit != null) {
            kitBeacons.add(new ProximityKitBeacon(b, beaconKit));
          } else {
            Log.w("BeaconAdapter", "No matching PK beacon for ranged beacon: " + b);
          }
        }

        // Recording order: status kit first, then the app notifier, then analytics, all with the
        // same filtered collection.
        if (statusKitAdapter != null) {
          statusKitAdapter.rangeAll(kitBeacons);
        }

        proximityKitManager.getProximityKitRangeNotifier().didRangeBeaconsInRegion(kitBeacons, proximityKitRegion);

        if (analyticsLogger != null) {
          analyticsLogger.didRangeBeaconsInRegion(kitBeacons, proximityKitRegion);
        } else {
          Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
        }

      }
    });

    this.proximityKitManager.getBeaconManager().setMonitorNotifier(new MonitorNotifier() {
      @Override
      public void didEnterRegion(Region region) {
        Log.e("BeaconAdapter", "didEnterRegion");
        if (proximityKitManager.getProximityKitMonitorNotifier() == null) {
          Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
          return;
        }
        // A region with no matching kit beacon is only logged; neither the app nor analytics hears
        // of the entry.
        KitBeacon kitRegion = KitBeacon.bestMatchingKitBeacon(proximityKitManager.getKit().getBeacons(), region);
        if (kitRegion != null) {
          proximityKitManager.getProximityKitMonitorNotifier().didEnterRegion(new ProximityKitBeaconRegion(region, kitRegion));
          if (analyticsLogger != null) {
            // Analytics gets its own ProximityKitBeaconRegion instance, not the one passed to the
            // app.
            analyticsLogger.didEnterRegion(new ProximityKitBeaconRegion(region, kitRegion));
          } else {
            Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
          }

        } else {
          Log.w("BeaconAdapter", "no matching kit beacon for this region :" + region);
        }
      }

      @Override
      public void didExitRegion(Region region) {
        if (proximityKitManager.getProximityKitMonitorNotifier() == null) {
          Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
          return;
        }
        KitBeacon kitRegion = KitBeacon.bestMatchingKitBeacon(proximityKitManager.getKit().getBeacons(), region);
        if (kitRegion != null) {
          proximityKitManager.getProximityKitMonitorNotifier().didExitRegion(new ProximityKitBeaconRegion(region, kitRegion));
          if (analyticsLogger != null) {
            analyticsLogger.didExitRegion(new ProximityKitBeaconRegion(region, kitRegion));
          } else {
            Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
          }

        } else {
          Log.w("BeaconAdapter", "no matching kit beacon for this region :" + region);
        }
      }

      @Override
      public void didDetermineStateForRegion(int state, Region region) {
        if (proximityKitManager.getProximityKitMonitorNotifier() == null) {
          Log.w("BeaconAdapter", "No PK monitor notifier set.  Ignoring monitoring callback");
          return;
        }
        KitBeacon kitRegion = KitBeacon.bestMatchingKitBeacon(proximityKitManager.getKit().getBeacons(), region);
        if (kitRegion != null) {
          // State changes go only to the app monitor notifier, never to the analytics logger.
          proximityKitManager.getProximityKitMonitorNotifier().didDetermineStateForRegion(state, new ProximityKitBeaconRegion(region, kitRegion));
        } else {
          Log.w("BeaconAdapter", "no matching kit beacon for this region :" + region);
        }
      }
    });
  }

  @Override
  public Context getApplicationContext() {
    // The BeaconConsumer methods here forward to the context supplied at construction.
    return context.getApplicationContext();
  }

  @Override
  public void unbindService(ServiceConnection serviceConnection) {
    context.unbindService(serviceConnection);
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
    return context.bindService(intent, serviceConnection, flags);
  }

  /**
   * Builds one Region for each kit beacon whose ranging or monitoring flag matches type, and also
   * appends each Region to the regions field. It needs a non-null kit. A beacon with no identifier
   * uses its toString as the unique id. A null uuid, major or minor leaves that Region field null,
   * which AltBeacon treats as matching any value, so a beacon with a uuid, major 1 and no minor
   * matches every minor under that major.
   */
  protected List<Region> getRegionsForKit(int type) {
    List<Region> regions = new ArrayList<Region>();
    for (KitBeacon b : proximityKitManager.getKit().getBeacons()) {
      // && binds tighter than ||, so each type is paired only with its own flag.
      if (type == RANGING_REGION && b.isRangingEnabled() || type == MONITORING_REGION && b.isMonitoringEnabled()) {
        String uniqueId = ((b.getIdentifier() == null) ? b.toString() : b.getIdentifier());
        Identifier uuid = (b.getProximityUuid() == null) ? null : Identifier.parse(b.getProximityUuid());
        Identifier major = (b.getMajor() == null) ? null : Identifier.fromInt(b.getMajor());
        Identifier minor = (b.getMinor() == null) ? null : Identifier.fromInt(b.getMinor());
        regions.add(new Region(uniqueId, uuid, major, minor));
        // Recording the Region here is what lets stopAllRegions stop it later; calling this twice
        // without a stop in between records both copies.
        this.regions.add(regions.get(regions.size() - 1));
      }
    }
    return regions;
  }

  /**
   * Clears both range and monitor notifier callbacks
   */
  private void clearNotifiers() {
    BeaconManager.logDebug("BeaconAdapter", "Clearing notifiers");
    this.proximityKitManager.getBeaconManager().setRangeNotifier(null);
    this.proximityKitManager.getBeaconManager().setMonitorNotifier(null);
  }

  /**
   * Helper method that stops all regions being monitored and ranged by AltBeacon
   */
  private void stopAllRegions() {
    // Every recorded region has both ranging and monitoring stopped, whichever was started; each
    // failure is logged and the loop continues.
    for (Region r : regions) {
      try {
        proximityKitManager.getBeaconManager().stopRangingBeaconsInRegion(r);
      } catch (RemoteException e) {
        Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
      }
      try {
        proximityKitManager.getBeaconManager().stopMonitoringBeaconsInRegion(r);
      } catch (RemoteException e) {
        Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
      }
    }
    // Cleared after the loop, so the next update starts from an empty list.
    regions.clear();
  }
}
