/*
 * Region paired with the KitBeacon that best matches it, exposing that beacon's name and
 * attributes alongside the region's identifiers.
 */
package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Region;

public class ProximityKitBeaconRegion extends Region {
  private KitBeacon kitBeacon;
  
  public static ProximityKitBeaconRegion bestMatch(List<KitBeacon> beacons, Region region) {
    KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(beacons, region);
    // With no match a blank KitBeacon is used, so regions built here never hold a null kitBeacon.
    if (kitBeacon == null) {
      return new ProximityKitBeaconRegion(region, new KitBeacon());
    } else {
      return new ProximityKitBeaconRegion(region, kitBeacon);
    }
  }

  public ProximityKitBeaconRegion(Region region, KitBeacon kitBeacon) {
    // Keeps only the unique id and the first three identifiers of the given region.
    super(region.getUniqueId(), region.getId1(), region.getId2(), region.getId3());
    this.kitBeacon = kitBeacon;
  }

  public String getName() {
    return this.kitBeacon.getName();
  }
  
  public Map<String, String> getAttributes() {
    return this.kitBeacon.getAttributes();
  }
}
