package de.jallefen.module.deviceserver.service.trip;

import de.jallefen.module.deviceserver.domain.trip.Trip;

/**
 * Service for saving trips
 */
public interface TripService {

    /**
     * Creates a new trip from a given trip
     * @param pTrip trip object to create
     * @return the created trip
     */
    Trip createTrip(Trip pTrip);
}
