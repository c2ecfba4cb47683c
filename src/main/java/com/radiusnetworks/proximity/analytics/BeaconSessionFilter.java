/*
 * Turns the three identifiers of a beacon or a beacon region into greenDAO conditions on
 * BeaconSession's UUID, major and minor columns. AnalyticsDatabase AND-s these onto its
 * unuploaded-beacon query. A null identifier becomes an IS NULL condition instead of being left
 * out, so it matches only rows that also stored null there.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

class BeaconSessionFilter {
    /**
     * Final reference, but getConditions hands out this list itself rather than a copy.
     */
    private final List<WhereCondition> conditions;

    /**
     * An empty list, which adds no conditions and so matches every row of the base query.
     */
    private BeaconSessionFilter() {
        this.conditions = new ArrayList<>();
    }

    private BeaconSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * The first identifier is compared as a string and the other two as ints. For example, a
     * beacon with identifiers U, 5 and 7 yields UUID = U, major = 5 and minor = 7.
     */
    static BeaconSessionFilter forBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> conditions = new ArrayList<>();

        if (beacon.getId1() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(beacon.getId1().toString()));
        }

        if (beacon.getId2() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(beacon.getId2().toInt()));
        }

        if (beacon.getId3() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(beacon.getId3().toInt()));
        }

        return new BeaconSessionFilter(conditions);
    }

    /**
     * Uses the same three columns as forBeacon. A region that leaves its minor null excludes
     * sessions for beacons that have a minor.
     */
    static BeaconSessionFilter forRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> conditions = new ArrayList<>();

        if (region.getId1() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(region.getId1().toString()));
        }

        if (region.getId2() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(region.getId2().toInt()));
        }

        if (region.getId3() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(region.getId3().toInt()));
        }

        return new BeaconSessionFilter(conditions);
    }


    List<WhereCondition> getConditions() {
        return conditions;
    }
}
