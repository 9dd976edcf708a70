/*
 * GPS DAO that finds positions by trip and the latest position per IMEI. Trip lookups keep rows
 * with fix set and gpstime between the trip's start and end, sort ascending for the first and
 * descending for the last, and take one row. For the latest position, init records whether a
 * lastgps table exists; if it does, that table is tried first and the full GPS data serves as the
 * fallback. Failures are logged and turned into null results.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IGpsDao;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.persistence.trip.TripEntity;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FGpsPersistenceDao extends FBasePersistenceDao<IGps, FTransmissionKey>
        implements IGpsDao {

    private ObjectFactory<IGps>	mGpsFactory;
    /**
     * Stays false until init runs; while false, findLastValid goes straight to the full GPS data.
     */
    private boolean				mLastGpsExists;

    protected FGpsPersistenceDao(ObjectFactory<IGps> pGpsFactory) {
        super(pGpsFactory.getObject().getClass());
        mGpsFactory = pGpsFactory;
    }

    @Override
    protected void init() {
        // The table is checked only here, so a lastgps table created later is not used until init
        // runs again.
        mLastGpsExists = existsTable("lastgps");
    }

    @Override
    protected IGps getKeyEntity(FTransmissionKey pKey) {
        // A fresh GPS object holding only the transmission id and IMEI, used as the key form of
        // the entity.
        IGps tGps = mGpsFactory.getObject();
        tGps.setTransmissionId(pKey.getTransmissionId());
        tGps.setImei(pKey.getImei());
        return tGps;
    }

    @Override
    public IGps findFirstTripPosition(TripEntity trip) {
        IGps tGps = mGpsFactory.getObject();
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            // Rows without a fix are left out, so a trip with only unfixed positions yields null.
            ICondition tCondition = tConnection.createCondition()
                    .equals("imei", trip.getImei())
                    .between("gpstime", trip.getStartTime(), trip.getEndTime())
                    .equals("fix", true).order_asc("gpstime").limit(1);
            if (!tGps.load(tConnection, tCondition)) {
                tGps = null;
            }
        } catch (FPersistenceException tException) {
            mLogger.error("failed to find first trip", tException);
            tGps = null;
        } finally {
            releaseConnection(tConnection);
        }
        return tGps;
    }

    @Override
    public IGps findLastTripPosition(TripEntity trip) {
        IGps tGps = mGpsFactory.getObject();
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            ICondition tCondition = tConnection.createCondition()
                    .equals("imei", trip.getImei())
                    .between("gpstime", trip.getStartTime(), trip.getEndTime())
                    .equals("fix", true).order_desc("gpstime").limit(1);
            if (!tGps.load(tConnection, tCondition)) {
                tGps = null;
            }
        } catch (FPersistenceException tException) {
            mLogger.error("failed to find first trip", tException);
            tGps = null;
        } finally {
            releaseConnection(tConnection);
        }
        return tGps;
    }

    @Override
    public IGps findLastValid(long pImei) {
        IGps tLastGps = null;
        // prefer the pre-selected lastgps table, fall back to the full gps data
        if (mLastGpsExists) {
            tLastGps = findLastValidPreSelected(pImei);
        }
        // Also reached when the lastgps query found no row or failed, since both leave tLastGps
        // null.
        if (tLastGps == null) {
            tLastGps = findLastValidNormal(pImei);
        }
        return tLastGps;
    }

    private IGps findLastValidPreSelected(long pImei) {
        IGps tGps = null;
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            tQuery.newSource("lastgps");
            tQuery.addColumn("*");
            // Unlike the fallback, this query does not filter on fix and takes the newest lastgps
            // row for the IMEI.
            tQuery.getCondition().equals("imei", pImei).order_desc("gpstime")
                    .limit(1);
            IResult tResult = tConnection.select(tQuery.toString());
            // A GPS object is created only when a row exists, so no row gives null.
            if (tResult.next()) {
                tGps = mGpsFactory.getObject();
                tGps.load(tResult);
            }
            tResult.close();
        } catch (FPersistenceException tException) {
            mLogger.error(
                    "failed to find last valid gps from lastgps table",
                    tException);
            tGps = null;
        } finally {
            releaseConnection(tConnection);
        }
        return tGps;
    }

    private IGps findLastValidNormal(long pImei) {
        IGps tGps = mGpsFactory.getObject();
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            ICondition tCondition = tConnection.createCondition();
            // Newest row with fix set for the IMEI.
            tCondition.equals("imei", pImei).equals("fix", true)
                    .order_desc("gpstime").limit(1);
            if (tGps.load(tConnection, tCondition)) {
                // Returning from inside try still runs the finally block, so the connection is
                // released first.
                return tGps;
            }
            mLogger.debug("failed to find last valid gps");
            // No fixed position for the IMEI is logged at debug level and gives null.
            return null;
        } catch (FPersistenceException tException) {
            mLogger.error("failed to find last valid gps ", tException);
            tGps = null;
        } finally {
            releaseConnection(tConnection);
        }
        // Reached only after an exception, when tGps has been set to null.
        return tGps;
    }

}
