/*
 * Builds greenDAO conditions that select RegionSession rows by UUID and major only, with no minor
 * column involved, plus fixed enter and exit checks. AnalyticsDatabase AND-s these onto its
 * unuploaded-region query. A null identifier becomes IS NULL rather than being left out.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RegionSessionFilter {
    private final List<WhereCondition> conditions;

    private RegionSessionFilter() {
        this.conditions = new ArrayList<>();
    }

    private RegionSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * Has no identity conditions, which lets getAllExitedRegionSessions match every region.
     */
    static RegionSessionFilter allSessions() {
        return new RegionSessionFilter();
    }

    /**
     * Only the beacon's first two identifiers are used. For example, beacon U/5/7 matches region
     * sessions stored as U/5 whatever its minor.
     */
    static RegionSessionFilter forBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> conditions = new ArrayList<>();

        if (beacon.getId1() == null) {
            conditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionUUID.eq(beacon.getId1().toString()));
        }

        if (beacon.getId2() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMajor.eq(beacon.getId2().toInt()));
        }

        return new RegionSessionFilter(conditions);
    }

    /**
     * A region whose major is null matches only sessions whose RegionMajor is also null, not every
     * major.
     */
    static RegionSessionFilter forRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> conditions = new ArrayList<>();

        if (region.getId1() == null) {
            conditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionUUID.eq(region.getId1().toString()));
        }

        if (region.getId2() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMajor.eq(region.getId2().toInt()));
        }

        return new RegionSessionFilter(conditions);
    }

    /**
     * The three condition methods below do not depend on which factory built the filter.
     */
    List<WhereCondition> enteredConditions() {
        return Arrays.asList(RegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    List<WhereCondition> notExitedConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNull());
    }

    /**
     * Returns the internal list itself, so changes to it alter this filter.
     */
    List<WhereCondition> getConditions() {
        return conditions;
    }
}
