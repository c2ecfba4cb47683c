/*
 * Constructing an instance replaces the data factory that all Beacon objects share through a
 * static field; the instance itself keeps no state.
 */
package org.altbeacon.beacon;

import android.content.Context;

import com.radiusnetworks.proximity.beacon.data.CloudBeaconDataFactory;
import com.radiusnetworks.proximity.licensing.LicenseManager;

public class BeaconDataFactorySetter {
	public BeaconDataFactorySetter(LicenseManager licenseManager, Context context) {
		Beacon.beaconDataFactory = new CloudBeaconDataFactory(licenseManager, context,
				CloudBeaconDataFactory.PROXIMITY_KIT_BACKEND);
	}
}
