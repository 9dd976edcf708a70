/*
 * Turns trip start and stop markers from live transmissions into stored trip records, acting as
 * the data hook of FDefaultTransmissionHandler, so it runs after the transmission is saved. Each
 * marker is compared with the IMEI's last trip. A start closes any open trip, then opens a new
 * one. A stop closes the open trip, or, if none is open, builds a complete trip back-dated by the
 * reported duration. Subclasses can react through the start and stop hooks.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITripDao;
import de.jallefen.module.deviceserver.transmission.data.trip.FTrip;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.module.deviceserver.transmission.extended.FTripTransmission;

import org.springframework.beans.factory.ObjectFactory;

public class FTripHandler extends FDefaultTransmissionHandler<FTripTransmission> {

	private ObjectFactory<FTrip> mTripFactory;
	private ITripDao mTripDao;

	@Override
	protected void handleTransmissionData ( FTripTransmission pTransmission ) {

		if ( pTransmission == null ) {
			return;
		}

		FTripData tTripData = pTransmission.getTripData();
		if ( tTripData == null ) {
			mLogger.info( "transmission contains no trip data" );
			return;
		}

		// get last trip
		ITrip tTrip = mTripDao.findLastTripByImei( pTransmission.getImei() );

		// GPS time is used only with a fix; without one, the transmission timestamp serves as the
		// trip time.
		long tTripTime = ( pTransmission.getGps() != null && pTransmission.getGps().isFix() )
				? pTransmission.getGps().getGpsTimestamp()
				: pTransmission.getTransmissionTimestamp();
		switch ( tTripData.getTripState() ) {
		case TRIP_START:
			mLogger.debug( "[{}] trip start detected", pTransmission.getImei() );
			// check if there is an incomplete trip, stop this one
			if ( tTrip != null && !tTrip.isComplete() ) {
				tTrip.setEndTime( tTripTime - 1000 );
				tTrip.setDuration( tTripTime - tTrip.getStartTime() );
				tTrip.setDirty( true );
				tTrip.setComplete( true );
				this.checkTrip( tTrip );
				mTripDao.save( tTrip );
				this.onTripStopReceived( tTrip, null );
				mLogger.debug( "[{}] finished incomplete trip", pTransmission.getImei() );
			}
			// start a new trip
			tTrip = mTripFactory.getObject();
			tTrip.setImei( pTransmission.getImei() );
			tTrip.setStartTime( tTripTime );
			tTrip.setComplete( false );
			mTripDao.save( tTrip );
			this.onTripStartReceived( tTrip, pTransmission );
			mLogger.debug( "[{}] trip started", pTransmission.getImei() );
			break;
		case TRIP_STOP:
			mLogger.debug( "[{}] trip stop detected", pTransmission.getImei() );
			// For example, a stop at 500000 reporting duration 60000 with no open trip gives a new
			// trip starting at 440000.
			if ( tTrip == null || tTrip.isComplete() ) {
				// create and start a new incomplete trip
				tTrip = mTripFactory.getObject();
				tTrip.setImei( pTransmission.getImei() );
				tTrip.setStartTime( tTripTime - tTripData.getDuration() );
				tTrip.setDirty( true );
				mLogger.debug( "[{}] started incomplete trip", pTransmission.getImei() );
			}
			// stop trip
			tTrip.setEndTime( tTripTime );
			// A reported duration of zero falls back to end minus start; any other reported value
			// is kept as sent.
			if ( tTripData.getDuration() == 0 ) {
				tTrip.setDuration( tTripTime - tTrip.getStartTime() );
			} else {
				tTrip.setDuration( tTripData.getDuration() );
			}
			tTrip.setDistance( tTripData.getDistance() );
			tTrip.setMaxSpeed( tTripData.getMaxSpeed() );
			tTrip.setClimb( tTripData.getClimb() );
			tTrip.setComplete( true );
			this.checkTrip( tTrip );
			mTripDao.save( tTrip );
			if ( tTrip.getDistance() == 0.0f ) {
				// TODO: get distance for trip
			}

			this.onTripStopReceived( tTrip, pTransmission );
			mLogger.debug( "[{}] trip finished", pTransmission.getImei() );
			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * Raises a zero duration to 1, so a trip saved after this check never has duration 0; negative
	 * values are left unchanged.
	 */
	protected void checkTrip ( ITrip pTrip ) {
		// check duration
		if ( pTrip != null && pTrip.getDuration() == 0 ) {
			pTrip.setDuration( 1 );
		}
	}

	protected void onTripStartReceived ( ITrip pTrip, FTripTransmission pTripTransmission ) {
		// intentionally blank
	}

	protected void onTripStopReceived ( ITrip pTrip, FTripTransmission pTripTransmission ) {
		// intentionally blank
	}

	public final void setTripFactory ( ObjectFactory<FTrip> pTripFactory ) {
		mTripFactory = pTripFactory;
	}

	public final void setTripDao ( ITripDao pTripDao ) {
		mTripDao = pTripDao;
	}
}
