/*
 * Maps beacon statuses to and from integer codes; valueOf checks every constant, so an unmatched
 * code such as 7 yields UNKNOWN rather than throwing.
 */
package com.radiusnetworks.statuskit.db;

public class DbBeacon {
    public enum BeaconStatus {
        ONLINE(0),
        OFFLINE(1),
        UNKNOWN(2);

        private final int value;

        BeaconStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static BeaconStatus valueOf(int value) {
            for (BeaconStatus status : BeaconStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
