/*
 * Proximity Kit's altbeacon BeaconManager: the same singleton as altbeacon's own (it sits in
 * altbeacon's sInstance, so altbeacon code and the library share one manager), and the owner of
 * the LicenseManager. A license change reinstalls the cloud beacon data factory. Kit beacons are
 * iBeacons, so their layout is parsed besides altbeacon's default AltBeacon one.
 */
package com.radiusnetworks.proximity.beacon;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import org.altbeacon.beacon.BeaconDataFactorySetter;
import org.altbeacon.beacon.BeaconParser;

public class BeaconManager extends org.altbeacon.beacon.BeaconManager {
  private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
  private final LicenseManager licenseManager;

  protected BeaconManager(Context context) {
    super(context);
    getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
    licenseManager = new LicenseManager(context);
    licenseChanged(context);
  }

  /**
   * Replaces a plain altbeacon manager made earlier, so that later calls to altbeacon's
   * getInstanceForApplication return this one.
   */
  public static BeaconManager getInstanceForApplication(Context context) {
    synchronized (BeaconManager.class) {
      if (!(sInstance instanceof BeaconManager)) {
        if (sInstance != null) {
          Log.w("BeaconManager", "Replacing the altbeacon BeaconManager made before Proximity Kit's");
        }
        sInstance = new BeaconManager(context.getApplicationContext());
      }
      return (BeaconManager) sInstance;
    }
  }

  public LicenseManager getLicenseManager() {
    return licenseManager;
  }

  /**
   * Applies what depends on the license after it changed: beacon data comes from its kit.
   */
  public void licenseChanged(Context context) {
    new BeaconDataFactorySetter(licenseManager, context);
  }
}
