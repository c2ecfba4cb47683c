/*
 * Copies a ProximityKitBeacon into the fixed TrackableBeacon form that the status kit records.
 * fromBeacon takes the type code, the Bluetooth address and the string form of each identifier,
 * which goes into an unmodifiable list, and works out the battery level; the getters just return
 * these stored values.
 */
package com.radiusnetworks.proximity.statuskit;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.TrackableBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Identifier;

final class TrackableProximityBeacon implements TrackableBeacon {
    public static final TrackableProximityBeacon fromBeacon(ProximityKitBeacon beacon) {
        List<Object> identifierStrings = new ArrayList<Object>();

        // Identifiers keep their order and become strings, so a beacon with three identifiers
        // yields a list of three strings.
        for (Identifier identifier : beacon.getIdentifiers()) {
            identifierStrings.add(identifier.toString());
        }

        return new TrackableProximityBeacon(beacon.getBeaconTypeCode(), Collections.unmodifiableList(identifierStrings), beacon.getBluetoothAddress(), batteryLevelOf(beacon));
    }


    private final Integer batteryLevel;
    private final String hardwareAddress;
    private final int typeCode;
    private final List<Object> identifiers;

    /**
     * Private, so fromBeacon is the only way to create an instance.
     */
    private TrackableProximityBeacon(int typeCode, List<Object> identifiers, String hardwareAddress, Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
        this.hardwareAddress = hardwareAddress;
        this.typeCode = typeCode;
        this.identifiers = identifiers;
    }


    @Override
    public String getHardwareAddress() {
        return hardwareAddress;
    }

    @Override
    public List<Object> getIdentifiers() {
        return identifiers;
    }

    @Override
    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    // Only beacons of type code 0xBEAC carry the battery value in their first data field
    private static final Integer batteryLevelOf(ProximityKitBeacon beacon) {
        // Any other type code gives null, as does a null first data field; otherwise the Long is
        // narrowed with intValue, so a value outside int range wraps.
        if (0xBEAC == beacon.getBeaconTypeCode()) {
            Long batteryVoltage = beacon.getDataFields().get(0);
            return (batteryVoltage == null) ? null : batteryVoltage.intValue();
        }

        return null;
    }

}
