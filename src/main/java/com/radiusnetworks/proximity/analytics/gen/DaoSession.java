/*
 * Creates and owns one DAO per entity type over a single database. Entities reach each other's
 * DAOs through this session after __setDaoSession. Each DAO gets its own copy of the supplied
 * configuration, with an identity scope of the requested type, so cached entity instances belong
 * to this session only; clear empties those caches.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig regionSessionConfig;
    private final DaoConfig beaconSessionConfig;
    private final DaoConfig eventConfig;
    private final DaoConfig geoRegionSessionConfig;

    private final RegionSessionDao regionSessionDao;
    private final BeaconSessionDao beaconSessionDao;
    private final EventDao eventDao;
    private final GeoRegionSessionDao geoRegionSessionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the four DAO classes; otherwise get returns null
        // and clone fails. Cloning keeps the identity scope set up here out of the shared map
        // entry.
        regionSessionConfig = daoConfigMap.get(RegionSessionDao.class).clone();
        regionSessionConfig.initIdentityScope(type);

        beaconSessionConfig = daoConfigMap.get(BeaconSessionDao.class).clone();
        beaconSessionConfig.initIdentityScope(type);

        eventConfig = daoConfigMap.get(EventDao.class).clone();
        eventConfig.initIdentityScope(type);

        geoRegionSessionConfig = daoConfigMap.get(GeoRegionSessionDao.class).clone();
        geoRegionSessionConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, and each receives this session
        // so it can attach the session to the entities it loads.
        regionSessionDao = new RegionSessionDao(regionSessionConfig, this);
        beaconSessionDao = new BeaconSessionDao(beaconSessionConfig, this);
        eventDao = new EventDao(eventConfig, this);
        geoRegionSessionDao = new GeoRegionSessionDao(geoRegionSessionConfig, this);

        // Registers each DAO under its entity class so the base session can route generic calls by
        // type.
        registerDao(RegionSession.class, regionSessionDao);
        registerDao(BeaconSession.class, beaconSessionDao);
        registerDao(Event.class, eventDao);
        registerDao(GeoRegionSession.class, geoRegionSessionDao);
    }
    
    public void clear() {
        // After clearing, loads read fresh rows and create new instances. Objects handed out
        // earlier are no longer the instances the DAOs return.
        regionSessionConfig.getIdentityScope().clear();
        beaconSessionConfig.getIdentityScope().clear();
        eventConfig.getIdentityScope().clear();
        geoRegionSessionConfig.getIdentityScope().clear();
    }

    public RegionSessionDao getRegionSessionDao() {
        return regionSessionDao;
    }

    public BeaconSessionDao getBeaconSessionDao() {
        return beaconSessionDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public GeoRegionSessionDao getGeoRegionSessionDao() {
        return geoRegionSessionDao;
    }

}
