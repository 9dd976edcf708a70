/*
 * Turns trip start and stop events into stored trip records. It fetches the IMEI's last trip,
 * takes the event time from a GPS fix or else from the transmission timestamp, and then branches
 * on the trip state. A start closes any unfinished trip and saves a new open one. A stop completes
 * the open trip or builds one backwards from the reported duration. checkTrip runs before each
 * completed trip is saved, and the empty onTripStartReceived and onTripStopReceived methods are
 * hooks for subclasses. The trip factory and DAO are set through the setters.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITripDao;
import de.jallefen.module.deviceserver.transmission.data.trip.FTrip;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.module.deviceserver.transmission.extended.FTripTransmission;

import org.springframework.beans.factory.ObjectFactory;

public class FTripHandler extends
		FDefaultTransmissionHandler<FTripTransmission> {

	private ObjectFactory<FTrip>  mTripFactory;
	private ITripDao mTripDao;

	@Override
	protected void handleTransmissionData(FTripTransmission pTransmission) {
		if(pTransmission == null) return;
		
		FTripData tTripData = pTransmission.getTripData();
		if(tTripData == null) {			
			mLogger.info("transmission contains no trip data");
			return;
		} 
		ITrip tTrip = mTripDao.findLastTripByImei(pTransmission.getImei());
		long tTripTime;
		// The GPS timestamp is used only with a fix, because without one the GPS time may not
		// match the event.
		if(pTransmission.getGps() != null && pTransmission.getGps().isFix()) {
			tTripTime = pTransmission.getGps().getGpsTimestamp();
		} else {
			tTripTime = pTransmission.getTransmissionTimestamp(); 
		}
		
		switch(tTripData.getTripState()) {
			case TRIP_START: {
				mLogger.debug("[{}] trip start detected", pTransmission.getImei());
				if(tTrip != null && !tTrip.isComplete()) { 
					// The unfinished trip ends just before the new start, e.g. start 5000 and new
					// start 20000 give end 19000, while duration is taken to the new start, giving
					// 15000.
					tTrip.setEndTime(tTripTime - 1000);
					tTrip.setDuration(tTripTime - tTrip.getStartTime());
					tTrip.setDirty(true);
					tTrip.setComplete(true);
					checkTrip(tTrip);
					mTripDao.save(tTrip);
					// null is passed because no stop transmission exists for a trip closed this
					// way.
					onTripStopReceived(tTrip, null);
					mLogger.debug("[{}] finished incomplete trip", pTransmission.getImei());
				}
				tTrip = (ITrip)mTripFactory.getObject();
				tTrip.setImei(pTransmission.getImei());
				tTrip.setStartTime(tTripTime);
				tTrip.setComplete(false);
				mTripDao.save(tTrip);
				onTripStartReceived(tTrip, pTransmission);
				mLogger.debug("[{}] trip started", pTransmission.getImei());
				break;
			}
			case TRIP_STOP: {
				mLogger.debug("[{}] trip stop detected", pTransmission.getImei());
				// With no open trip, the start is moved back by the reported duration, e.g. event
				// time 100000 and duration 30000 give start 70000.
				if(tTrip == null || tTrip.isComplete()) {
					tTrip = (ITrip)mTripFactory.getObject();
					tTrip.setImei(pTransmission.getImei());
					tTrip.setStartTime(tTripTime - tTripData.getDuration());
					tTrip.setDirty(true);
					mLogger.debug("[{}] started incomplete trip", pTransmission.getImei());	
				}
				tTrip.setEndTime(tTripTime);
				// A zero reported duration falls back to end minus start. If a rebuilt trip also
				// got duration 0, that gives 0, which checkTrip then raises to 1.
				if(tTripData.getDuration() == 0) {
					tTrip.setDuration(tTripTime - tTrip.getStartTime());
				} else {
					tTrip.setDuration(tTripData.getDuration());
				}
				tTrip.setDistance(tTripData.getDistance());
				tTrip.setMaxSpeed(tTripData.getMaxSpeed());
				tTrip.setClimb(tTripData.getClimb());
				tTrip.setComplete(true);
				
				checkTrip(tTrip);
				
				mTripDao.save(tTrip);
				if(tTrip.getDistance() == 0) {
				}
				onTripStopReceived(tTrip, pTransmission);
				mLogger.debug("[{}] trip finished", pTransmission.getImei());				
				break;
			}
			// Trip states other than start and stop leave the trips unchanged.
			default:
				break;
		}
	}
	
	/**
	 * Protected so that subclasses can add checks. Only a duration of exactly 0 is changed;
	 * negative durations are kept.
	 */
	protected void checkTrip(ITrip pTrip)
	{
		// ensure a non-zero duration
		if(pTrip != null)
		{
			if(pTrip.getDuration() == 0)
			{
				pTrip.setDuration(1);
			}
		}
	}
	
	protected void onTripStartReceived(ITrip pTrip, FTripTransmission pTripTransmission) {
		
	}
	
	protected void onTripStopReceived(ITrip pTrip, FTripTransmission pTripTransmission)
	{
		
	}

	public final void setTripFactory(ObjectFactory<FTrip> pTripFactory) {
		mTripFactory = pTripFactory;
	}

	public final void setTripDao(ITripDao pTripDao) {
		mTripDao = pTripDao;
	}

}
