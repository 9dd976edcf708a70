/*
 * Reads GPS positions from the persistence layer, keyed by transmission id and imei. Each finder
 * takes a connection from the base DAO and builds a condition or query. It loads at most one row
 * into a fresh instance from the injected factory and releases the connection in finally. A miss
 * or an FPersistenceException yields null. The trip finders bound the search by the trip's start
 * and end time and keep only rows with fix true. The last valid position first tries a lastgps
 * table, whose existence init records, and falls back to the general query when that table is
 * absent or gives nothing.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IGpsDao;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FGpsPersistenceDao extends FBasePersistenceDao<IGps, FTransmissionKey> implements IGpsDao {

  /**
   * Supplies a new IGps for every lookup and key entity, and also fixes the persisted class in the
   * constructor.
   */
  private ObjectFactory<IGps> mGpsFactory;
  /**
   * Holds the result of the table check in init; when false, the lastgps lookup is skipped
   * entirely.
   */
  private boolean mLastGpsExists;

  protected FGpsPersistenceDao(ObjectFactory<IGps> pGpsFactory) {
    // Builds one throwaway instance only to pass its concrete class to the base DAO.
    super(pGpsFactory.getObject().getClass());

    this.mGpsFactory = pGpsFactory;
  }

  @Override
  protected void init() {
    this.mLastGpsExists = this.existsTable("lastgps");
  }

  @Override
  protected IGps getKeyEntity(FTransmissionKey pKey) {
    // The key entity carries only the two key fields, transmission id and imei; every other field
    // stays as the factory created it.
    IGps tGps = this.mGpsFactory.getObject();
    tGps.setTransmissionId(pKey.getTransmissionId());
    tGps.setImei(pKey.getImei());
    return tGps;
  }

  @Override
  public IGps findFirstTripPosition(ITrip pTrip) {
    IGps tGps = this.mGpsFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Example: a trip from 1000 to 2000 with fixed positions at 1200 and 1800 yields the 1200
      // row, because an ascending sort limited to one row keeps the earliest.
      tCondition
              .equals("imei", Long.valueOf(pTrip.getImei()))
              .between("gpstime", pTrip.getStartTime(), pTrip.getEndTime()).equals("fix", Boolean.valueOf(true))
              .order_asc("gpstime").limit(1);
      // A false load means no row matched, so the prepared instance is dropped and null is
      // returned.
      if (!tGps.load(tConnection, tCondition)) {
        tGps = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to find first trip", tException);
      tGps = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tGps;
  }

  @Override
  public IGps findLastTripPosition(ITrip pTrip) {
    IGps tGps = this.mGpsFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Same filter as the first position but sorted descending, so the example trip yields the
      // 1800 row.
      tCondition
              .equals("imei", Long.valueOf(pTrip.getImei()))
              .between("gpstime", pTrip.getStartTime(), pTrip.getEndTime()).equals("fix", Boolean.valueOf(true))
              .order_desc("gpstime").limit(1);
      if (!tGps.load(tConnection, tCondition)) {
        tGps = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to find first trip", tException);
      tGps = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tGps;
  }

  @Override
  public IGps findLastValid(long pImei) {
    IGps tLastGps = null;
    if (this.mLastGpsExists) {
      tLastGps = this.findLastValidPreSelected(pImei);
    }
    // Null covers both an empty lastgps result and an error there, so either case falls through to
    // the full query.
    if (tLastGps == null) {
      tLastGps = this.findLastValidNormal(pImei);
    }
    return tLastGps;
  }

  private IGps findLastValidPreSelected(long pImei) {
    IGps tGps = null;
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
      // Unlike the other finders, this one reads the lastgps table through a raw select and
      // applies no fix filter; it takes the newest row by gpstime.
      tQuery.newSource("lastgps");
      tQuery.addColumn("*");
      tQuery.getCondition().equals("imei", Long.valueOf(pImei)).order_desc("gpstime").limit(1);
      IResult tResult = tConnection.select(tQuery.toString());
      if (tResult.next()) {
        // The instance is created only when a row exists, so an empty result leaves null.
        tGps = this.mGpsFactory.getObject();
        tGps.load(tResult);
      }
      tResult.close();
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to find last valid gps from lastgps table", tException);
      tGps = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tGps;
  }

  private IGps findLastValidNormal(long pImei) {
    IGps tGps = this.mGpsFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Selects the newest row with fix true for the imei.
      tCondition.equals("imei", Long.valueOf(pImei)).equals("fix", Boolean.valueOf(true)).order_desc("gpstime").limit(1);
      if (tGps.load(tConnection, tCondition)) {
        return tGps;
      }
      // Reached when no row matched; every path except a successful load ends by returning null.
      this.mLogger.debug("failed to find last valid gps");

    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to find last valid gps ", tException);
      tGps = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return null;
  }
}
