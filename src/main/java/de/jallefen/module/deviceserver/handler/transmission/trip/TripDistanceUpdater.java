/*
 * A thread built around one trip and the trip repository, both required when it is constructed.
 */
package de.jallefen.module.deviceserver.handler.transmission.trip;

import com.google.common.base.Preconditions;

import de.jallefen.module.deviceserver.persistence.trip.TripEntity;
import de.jallefen.module.deviceserver.persistence.trip.TripRepository;

public class TripDistanceUpdater extends Thread {
	private TripRepository tripRepository;
	private TripEntity trip;

	/**
	 * Preconditions.checkNotNull throws a NullPointerException with the given message if either
	 * argument is null, so both fields are set to non-null values once construction succeeds.
	 */
	public TripDistanceUpdater(final TripRepository tripRepository, final TripEntity trip) {
		Preconditions.checkNotNull(tripRepository, "TripRepository must be not null");
		Preconditions.checkNotNull(trip, "Trip must be not null");
		this.tripRepository = tripRepository;
		this.trip = trip;
	}

	@Override
	public void run() {
	}

}
