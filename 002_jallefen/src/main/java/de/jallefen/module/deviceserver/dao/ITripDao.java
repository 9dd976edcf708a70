/*
 * Data access for trips keyed by Long, with last-trip lookups per IMEI, optionally by time, and a
 * distance update.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.dao.IDao;

public interface ITripDao extends IDao<ITrip, Long> {

	ITrip findLastTripByImei(long pImei);
	
	ITrip findLastTripByImeiAndTime(long pImei, long pTime);
	
	void updateTripDistance(ITrip pTrip);
	
}
