/*
 * Runs one trip-distance update on its own thread: the constructor captures a non-null DAO and
 * trip, and run() hands that trip to the DAO.
 */
package de.jallefen.module.deviceserver.handler.transmission.trip;

import com.google.common.base.Preconditions;

import de.jallefen.module.deviceserver.dao.ITripDao;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;

public class TripDistanceUpdater extends Thread {

	private ITripDao tripDao;
	private ITrip trip;
	

	public TripDistanceUpdater(ITripDao pTripDao, ITrip pTrip) {

		Preconditions.checkNotNull(pTripDao, "TripDao must be not null");
		Preconditions.checkNotNull(pTrip, "Trip must be not null");

		tripDao = pTripDao;
		trip = pTrip;
	}

	@Override
	public void run() {

		// When started with start(), an exception thrown here ends only this thread, not the
		// caller that started it.
		tripDao.updateTripDistance(trip);
	}
}
