/*
 * Looks up trips for a device by start time and refreshes a trip's stored distance through a
 * database-side expression. The entity class is fixed to FTrip. The trip factory arrives only
 * through setTripFactory, so it must be set before getKeyEntity or either finder runs, or
 * getObject will throw a NullPointerException. Errors are logged and produce null or a silently
 * skipped update.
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

/**
 * Trip DAO using DB persistence.
 *
 */
public class FTripPersistenceDao extends FBasePersistenceDao<ITrip, Long> implements ITripDao {

	/**
	 * Stays null until setTripFactory is called.
	 */
	private ObjectFactory<ITrip> mTripFactory;

	protected FTripPersistenceDao() {

		super( FTrip.class );
	}

	@Override
	protected ITrip getKeyEntity( Long pTripId ) {

		ITrip tTrip = mTripFactory.getObject();
		tTrip.setTripId( pTripId );
		return tTrip;
	}

	@Override
	public ITrip findLastTripByImei( long pImei ) {

		// Returns the trip with the latest start time for the IMEI, or null if none exists or
		// loading fails.
		ITrip tTrip = mTripFactory.getObject();

		FConnection tConnection = null;
		try {
			tConnection = getConnection();
			ICondition tCondition = tConnection.createCondition();
			tCondition.equals( "imei", pImei );
			tCondition.order_desc( "starttime" ).
				limit( 1 );

			if( !tTrip.load( tConnection, tCondition ) ) {
				tTrip = null;
			}
		}
		catch( FPersistenceException tException ) {
			mLogger.error( "failed to load last trip", tException );
			tTrip = null;
		}
		finally {
			releaseConnection( tConnection );
		}
		return tTrip;
	}

	@Override
	public ITrip findLastTripByImeiAndTime( long pImei, long pTimestamp ) {

		ITrip tTrip = mTripFactory.getObject();

		FConnection tConnection = null;
		try {
			tConnection = getConnection();
			ICondition tCondition = tConnection.createCondition();
			// Picks the newest trip that started at or before the timestamp. For example, with
			// trips starting at 100 and 200 and a timestamp of 150, the trip at 100 is returned.
			tCondition.equals( "imei", pImei ).
				lessEqual( "starttime", pTimestamp ).
				order_desc( "starttime" ).
				limit( 1 );

			if( !tTrip.load( tConnection, tCondition ) ) {
				tTrip = null;
			}
		}
		catch( FPersistenceException tException ) {
			mLogger.error( "failed to load last trip", tException );
			tTrip = null;
		}
		finally {
			releaseConnection( tConnection );
		}
		return tTrip;
	}

	@Override
	public void updateTripDistance( ITrip pTrip ) {

		// Id 0 is treated as a trip that was never stored, so the method does nothing.
		if( pTrip == null || pTrip.getTripId() == 0 ) {
			return;
		}

		FConnection tConnection = null;
		try {
			tConnection = getConnection();
			FQuery tQuery = tConnection.createQuery( EQueryType.UPDATE );
			tQuery.newSource( "trips" );
			// The value is raw expression text rather than a quoted literal, so the database
			// computes the distance from the row's own trip id.
			tQuery.addAssignment( "distance", "calcTrip( tripid )" );
			tQuery.getCondition().equals( "tripid", pTrip.getTripId() );

			tConnection.execute( tQuery.toString() );
		}
		catch( FPersistenceException tException ) {
			// The caller is not told about a failed update; it is only logged.
			mLogger.error( "failed to update trip distance", tException );
		}
		finally {
			releaseConnection( tConnection );
		}
	}

	protected ObjectFactory<ITrip> getTripFactory() {

		return mTripFactory;
	}

	public final void setTripFactory( ObjectFactory<ITrip> pTripFactory ) {

		mTripFactory = pTripFactory;
	}
}
