/*
 * Data access for IGps records keyed by FTransmissionKey, with lookups for a trip's first and last
 * position and the last valid one per IMEI.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.dao.IDao;

public interface IGpsDao extends IDao<IGps, FTransmissionKey> {
	
	IGps findFirstTripPosition(ITrip pTrip);
	
	IGps findLastTripPosition(ITrip pTrip);
	
	IGps findLastValid(long pImei);
	
}
