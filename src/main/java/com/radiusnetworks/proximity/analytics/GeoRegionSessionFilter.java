/*
 * Builds greenDAO conditions that select GeoRegionSession rows for one geofence, or for none in
 * particular, plus fixed enter and exit checks. AnalyticsDatabase combines these with its
 * unuploaded-geofence query. A null coordinate or radius becomes IS NULL rather than being
 * skipped.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GeoRegionSessionFilter {
    private final List<WhereCondition> conditions;

    private GeoRegionSessionFilter() {
        this.conditions = new ArrayList<>();
    }

    private GeoRegionSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * Has no identity conditions, so callers add enteredConditions or exitedConditions to narrow
     * the result.
     */
    static GeoRegionSessionFilter allSessions() {
        return new GeoRegionSessionFilter();
    }

    /**
     * Uses exact equality, so a stored session matches only when its latitude, longitude and
     * radius are identical to the region's values.
     */
    static GeoRegionSessionFilter forGeofence(ProximityKitGeofenceRegion region) {
        List<WhereCondition> conditions = new ArrayList<>();

        if (region.getLatitude() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Latitude.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Latitude.eq(region.getLatitude()));
        }

        if (region.getLongitude() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Longitude.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Longitude.eq(region.getLongitude()));
        }

        if (region.getRadius() == null) {
            conditions.add(GeoRegionSessionDao.Properties.Radius.isNull());
        } else {
            conditions.add(GeoRegionSessionDao.Properties.Radius.eq(region.getRadius()));
        }

        return new GeoRegionSessionFilter(conditions);
    }

    /**
     * This and the next two methods ignore the instance's conditions and return a fixed-size
     * one-element list.
     */
    List<WhereCondition> enteredConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    List<WhereCondition> notExitedConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> getConditions() {
        return conditions;
    }
}
