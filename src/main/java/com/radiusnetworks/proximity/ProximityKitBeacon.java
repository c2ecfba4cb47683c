/*
 * Pairs a detected altbeacon Beacon with its matching KitBeacon, so one object carries the signal
 * data plus the kit's name and attributes.
 */
package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.Map;

import org.altbeacon.beacon.Beacon;

public class ProximityKitBeacon extends Beacon {
  private KitBeacon kitBeacon;

  /**
   * Copies each field of the detected beacon into the inherited fields; name and attributes are
   * not copied but read from kitBeacon on every call.
   */
  public ProximityKitBeacon(Beacon androidBeacon, KitBeacon kitBeacon) {
    this.kitBeacon = kitBeacon;
    mIdentifiers = androidBeacon.getIdentifiers();
    mManufacturer = androidBeacon.getManufacturer();
    mDistance = androidBeacon.getDistance();
    mTxPower = androidBeacon.getTxPower();
    mBeaconTypeCode = androidBeacon.getBeaconTypeCode();
    mBluetoothAddress = androidBeacon.getBluetoothAddress();
    mDataFields = androidBeacon.getDataFields();
    mRssi = androidBeacon.getRssi();
  }
  
  public String getName() {
    return kitBeacon.getName();
  }
  
  public Map<String,String> getAttributes() {
    return kitBeacon.getAttributes();
  }
}
