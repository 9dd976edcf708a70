/*
 * GPS lookups keyed by transmission: the first and the last position of a trip, and the latest
 * valid position of a device by IMEI.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.persistence.trip.TripEntity;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.persistence.dao.IDao;

public interface IGpsDao extends IDao<IGps, FTransmissionKey> {

    IGps findFirstTripPosition(TripEntity trip);

    IGps findLastTripPosition(TripEntity trip);

    IGps findLastValid(long pImei);
}
