/*
 * Stores a chunk of history records sent by a device and derives trip records from them. The parts
 * go through FHistoryMessageValidator, and the result, logged as the parts not yet in the
 * database, is saved one by one. The GPS timestamps of its first and last entries are then passed
 * to every FHistoryJob in the device's server session. A second pass reads trip start and stop
 * markers from parts with a GPS fix. Each marker is looked up in the trip DAO by time first, so a
 * marker already stored is not applied twice.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.dao.ITripDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.transmission.trip.TripDistanceUpdater;
import de.jallefen.module.deviceserver.history.FHistoryException;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.validator.FHistoryMessageValidator;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.data.trip.FTrip;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.ObjectFactory;

public class FHistoryHandler extends FAbstractTcpTransmissionHandler<FHistoryTransmission> {

	private ITransmissionDao mTransmissionDao;

	private ITripDao tripDao;
	private ObjectFactory<FTrip> tripFactory;

	@Override
	public void handleMessage ( IoSession pSession, FHistoryTransmission pTransmission ) throws Exception {

		// check message
		if ( pTransmission == null ) {
			// Unlike FDefaultTransmissionHandler, a null transmission is an error here rather than
			// being silently ignored.
			throw new FHistoryException( "Message not valid. Drop message ..." );
		}

		if ( mLogger.isDebugEnabled() ) {
			mLogger.debug( "History chunk received with {} parts", pTransmission.getTransmissionParts().size() );
		}

		// An empty chunk returns before the device lookup, so it never fails for an unknown IMEI.
		if ( pTransmission.getTransmissionParts().isEmpty() ) {
			return;
		}

		// get device instance
		FDeviceManager tDeviceManager = FDeviceManager.getInstance();
		IDevice tDevice = tDeviceManager.getDevice( pTransmission.getImei() );
		if ( tDevice == null ) {
			throw new FHistoryException( "[" + pTransmission.getImei() + "] No device found for given IMEI." );
		}

		// validate incoming history
		List<FHistoryTransmissionPart> tHistoryParts = pTransmission.getTransmissionParts();
		int tBeforeSize = tHistoryParts.size();
		// The local list is replaced by the validator's result; the log reads the size difference
		// as parts already stored.
		tHistoryParts = new FHistoryMessageValidator().validateHistoryParts( tHistoryParts );
		mLogger.debug( "{} incoming history parts, {} not in database", tBeforeSize, tHistoryParts.size() );

		// work with valid history
		if ( !tHistoryParts.isEmpty() ) {
			// save all transmissions in database
			for ( FHistoryTransmissionPart tTransmission : tHistoryParts ) {
				mTransmissionDao.save( tTransmission );
			}

			// Min and max come from the first and last entries, so the validated list must be
			// ordered by GPS timestamp and both entries need GPS data. For example, parts at 1000,
			// 5000 and 9000 give the range 1000 to 9000.
			final long tMinTimestamp = tHistoryParts.get( 0 ).getGps().getGpsTimestamp();
			final long tMaxTimestamp = tHistoryParts.get( tHistoryParts.size() - 1 ).getGps().getGpsTimestamp();

			FServerSessionManager tServerSessionManager = FServerSessionManager.getInstance();
			FAbstractServerSession tServerSession = tServerSessionManager.getServerSession( tDevice );
			mLogger.debug( "Updating history timestamps: {} - {}", tMinTimestamp, tMaxTimestamp );

			// Jobs are notified only when the device has a server session holding at least one
			// FHistoryJob.
			if ( tServerSession != null && tServerSession.hasSessionJobOfType( FHistoryJob.class ) ) {
				List<FHistoryJob> tHistoryJobs = tServerSession.getSessionJobs( FHistoryJob.class );
				for ( FHistoryJob tHistoryJob : tHistoryJobs ) {
					tHistoryJob.updateHistoryTimestamps( tMinTimestamp, tMaxTimestamp );
				}
			}
		}

		// create and save trips if available
		pTransmission.getTransmissionParts().stream()
				.filter( transmission -> transmission.getTripData() != null )
				.filter( transmission -> transmission.getGps() != null && transmission.getGps().isFix() )
				.forEach( transmission -> {
					// The trip pass reads the transmission's own part list, not the validated
					// list, and uses the fix time as the trip time.
					long tripTime = transmission.getGps().getGpsTimestamp();
					FTripData tripData = transmission.getTripData();

					switch ( tripData.getTripState() ) {
					case TRIP_START:
						// create new trip
						ITrip trip = tripDao.findTripByStartTime( transmission.getImei(), tripTime );
						// A trip already stored with this exact start time means this marker was
						// handled before, so nothing is created.
						if ( trip != null ) {
							break;
						}
						trip = tripFactory.getObject();
						trip.setImei( transmission.getImei() );
						trip.setStartTime( tripTime );
						trip.setComplete( false );
						tripDao.save( trip );
						break;
					case TRIP_STOP:
						trip = tripDao.findTripByEndTime( transmission.getImei(), tripTime );
						// A trip already ending at this time was closed by an earlier copy of this
						// marker.
						if ( trip != null ) {
							break;
						}
						// complete the last open trip
						trip = tripDao.findLastTripByImeiAndTime( transmission.getImei(), tripTime );
						// Only an open trip is closed. Its duration is end minus start; for
						// example, start 1000 and stop 61000 give 60000.
						if ( trip != null && !trip.isComplete() ) {
							trip.setEndTime( tripTime );
							trip.setDuration( tripTime - trip.getStartTime() );
							trip.setComplete( true );
							tripDao.save( trip );
						}
						// The distance updater starts for any trip found by the last-trip lookup,
						// including one that was already complete.
						if ( trip != null ) {
							new TripDistanceUpdater( tripDao, trip ).start();
						}
						break;
					default:
						// do nothing
						break;
					}
				} );
	}

	/**
	 * Overridable hook taking a time range; the default does nothing.
	 */
	protected void onHistoryReceived ( long pFrom, long pTo ) {
		// intentionally blank
	}

	public final ITransmissionDao getTransmissionDao () {
		return mTransmissionDao;
	}

	public final void setTransmissionDao ( ITransmissionDao pTransmissionDao ) {
		mTransmissionDao = pTransmissionDao;
	}

	public void setTripDao ( ITripDao tripDao ) {
		this.tripDao = tripDao;
	}

	public void setTripFactory ( ObjectFactory<FTrip> tripFactory ) {
		this.tripFactory = tripFactory;
	}
}
