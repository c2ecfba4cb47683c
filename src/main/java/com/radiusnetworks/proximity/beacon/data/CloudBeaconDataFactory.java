/*
 * altbeacon BeaconDataFactory that answers Beacon.requestData with the data of the best matching
 * beacon of the synced kit: its latitude, longitude and attributes. The data is read-only here;
 * sync reports that. Without a kit or a match the notifier gets a DataProviderException.
 */
package com.radiusnetworks.proximity.beacon.data;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconData;
import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.client.BeaconDataFactory;
import org.altbeacon.beacon.client.DataProviderException;

public class CloudBeaconDataFactory implements BeaconDataFactory {
  public static final String PROXIMITY_KIT_BACKEND = "ProximityKit";

  private final Context context;
  private final String backend;

  public CloudBeaconDataFactory(LicenseManager licenseManager, Context context, String backend) {
    // Stores the application context, which outlives the caller's context. Each request uses it to
    // reach the ProximityKitManager singleton.
    this.context = context.getApplicationContext();
    this.backend = backend;
  }

  @Override
  public void requestBeaconData(Beacon beacon, BeaconDataNotifier notifier) {
    // The kit is looked up on every request rather than at construction, so beacon data follows
    // the latest sync without the factory being rebuilt.
    Kit kit = ProximityKitManager.getInstanceForApplication(context).getKit();
    // kitBeacon is null both when no kit has synced and when the kit has no match for this beacon.
    KitBeacon kitBeacon = kit == null ? null : KitBeacon.bestMatchingKitBeacon(kit.getBeacons(), beacon);
    if (kitBeacon == null) {
      // Only the no-kit case adds the suffix. With backend "ProximityKit" and no kit, the message
      // reads "No ProximityKit data for <beacon>: no kit synced".
      notifier.beaconDataUpdate(beacon, null, new DataProviderException(
          "No " + backend + " data for " + beacon + (kit == null ? ": no kit synced" : "")));
    } else {
      // Each request gets its own KitBeaconData, so one receiver's edits reach neither other
      // receivers nor the kit.
      notifier.beaconDataUpdate(beacon, new KitBeaconData(kitBeacon), null);
    }
  }

  private static class KitBeaconData implements BeaconData {
    private Double latitude;
    private Double longitude;
    private final Map<String, String> attributes;
    /**
     * Any setter sets this flag, and nothing clears it, because sync never succeeds.
     */
    private boolean dirty;

    KitBeaconData(KitBeacon kitBeacon) {
      latitude = kitBeacon.getLatitude();
      longitude = kitBeacon.getLongitude();
      // Works on its own HashMap, so set() changes only this copy and not the map of the kit
      // beacon it was read from.
      attributes = new HashMap<String, String>(kitBeacon.getAttributes());
    }

    @Override public Double getLatitude() { return latitude; }
    @Override public void setLatitude(Double latitude) { this.latitude = latitude; dirty = true; }
    @Override public Double getLongitude() { return longitude; }
    @Override public void setLongitude(Double longitude) { this.longitude = longitude; dirty = true; }
    @Override public String get(String key) { return attributes.get(key); }
    @Override public void set(String key, String value) { attributes.put(key, value); dirty = true; }
    @Override public boolean isDirty() { return dirty; }

    @Override
    public void sync(BeaconDataNotifier notifier) {
      // The beacon argument is null, and this same object is passed back together with the
      // read-only error. Local edits stay in it and isDirty stays true.
      notifier.beaconDataUpdate(null, this, new DataProviderException("Kit beacon data is read-only"));
    }
  }
}
