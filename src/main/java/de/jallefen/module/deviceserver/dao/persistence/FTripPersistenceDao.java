/*
 * Loads and updates trip rows stored as FTrip. Each finder draws a new trip from mTripFactory and
 * filters by imei plus a time rule. It loads one row on a connection that is released in finally,
 * and returns null on a miss or an FPersistenceException. The factory is set only through
 * setTripFactory, so it must be injected before any finder or key lookup runs. updateTripDistance
 * writes a distance computed by the database for an existing trip.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.ITripDao;
import de.jallefen.module.deviceserver.transmission.data.trip.FTrip;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FTripPersistenceDao extends FBasePersistenceDao<ITrip, Long> implements ITripDao  {
  
  /**
   * Stays null until setTripFactory is called; the constructor does not set it.
   */
  private ObjectFactory<ITrip> mTripFactory;

  protected FTripPersistenceDao() {
    super(FTrip.class);
  }

  @Override
  protected ITrip getKeyEntity(Long pTripId) {
    // The key entity carries only the trip id.
    ITrip tTrip = this.mTripFactory.getObject();
    tTrip.setTripId(pTripId);
    return tTrip;
  }

  @Override
  public ITrip findLastTripByImei(long pImei) {
    ITrip tTrip = this.mTripFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      tCondition.equals("imei", Long.valueOf(pImei));
      // No time filter applies, so the row with the greatest starttime for the imei wins.
      tCondition.order_desc("starttime").limit(1);
      if (!tTrip.load(tConnection, tCondition)) {
        tTrip = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to load last trip", tException);
      tTrip = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tTrip;
  }

  @Override
  public ITrip findLastTripByImeiAndTime(long pImei, long pTimestamp) {
    ITrip tTrip = this.mTripFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Example: with trips starting at 100 and 200, a timestamp of 150 gives the trip starting at
      // 100, and a timestamp of 200 gives the one starting at 200, because lessEqual includes it.
      tCondition.equals("imei", Long.valueOf(pImei)).lessEqual("starttime", pTimestamp).order_desc("starttime").limit(1);
      if (!tTrip.load(tConnection, tCondition)) {
        tTrip = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to load last trip", tException);
      tTrip = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tTrip;
  }
  
  @Override
  public ITrip findTripByStartTime(long imei, long startTime) {
    ITrip tTrip = this.mTripFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Uses exact equality, so a start time that differs by any amount finds nothing and returns
      // null.
      tCondition.equals("imei", Long.valueOf(imei)).equals("starttime", Long.valueOf(startTime));
      if (!tTrip.load(tConnection, tCondition)) {
        tTrip = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to load trip by start time", tException);
      tTrip = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tTrip;
  }

  @Override
  public ITrip findTripByEndTime(long imei, long endTime) {
    ITrip tTrip = this.mTripFactory.getObject();
    FConnection tConnection = null;
    try {
      tConnection = this.getConnection();
      ICondition tCondition = tConnection.createCondition();
      // Matches the end time exactly; any other value returns null.
      tCondition.equals("imei", Long.valueOf(imei)).equals("endtime", Long.valueOf(endTime));
      if (!tTrip.load(tConnection, tCondition)) {
        tTrip = null;
      }
    } catch (FPersistenceException tException) {
      this.mLogger.error("failed to load trip by end time", tException);
      tTrip = null;
    } finally {
      this.releaseConnection(tConnection);
    }
    return tTrip;
  }
  
  @Override
  public void updateTripDistance(ITrip pTrip) {
    // Null trips and a trip id of 0 are skipped without touching the database.
    if (pTrip != null && pTrip.getTripId() != 0) {
      FConnection tConnection = null;
      try {
        tConnection = this.getConnection();
        FQuery tQuery = tConnection.createQuery(EQueryType.UPDATE);
        tQuery.newSource("trips");
        // The assigned value is the expression calcTrip( tripid ), evaluated by the database for
        // the updated row, so no distance from pTrip is written.
        tQuery.addAssignment("distance", "calcTrip( tripid )");
        tQuery.getCondition().equals("tripid", Long.valueOf(pTrip.getTripId()));
        tConnection.execute(tQuery.toString());
      } catch (FPersistenceException tException) {
        // Failures are only logged, and the caller gets no signal.
        this.mLogger.error("failed to update trip distance", tException);
      } finally {
        this.releaseConnection(tConnection);
      }
    }
  }

  protected ObjectFactory<ITrip> getTripFactory() {
    return this.mTripFactory;
  }

  /**
   * This setter is final, so subclasses cannot override it; it must run before any lookup, since
   * every finder and getKeyEntity depend on the factory.
   */
  public final void setTripFactory(ObjectFactory<ITrip> pTripFactory) {
    this.mTripFactory = pTripFactory;
  }
}
