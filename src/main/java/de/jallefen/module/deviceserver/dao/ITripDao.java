/*
 * Trip lookups keyed by Long id: the newest trip per imei, optionally at or before a time, exact
 * matches on start or end time, and a distance update.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.dao.IDao;

public interface ITripDao extends IDao<ITrip, Long> {

  public ITrip findLastTripByImei(long imei);

  public ITrip findLastTripByImeiAndTime(long imei, long timestamp);

  public ITrip findTripByStartTime(long imei, long startTime);

  public ITrip findTripByEndTime(long imei, long endTime);
  
  public void updateTripDistance(ITrip trip);
}
