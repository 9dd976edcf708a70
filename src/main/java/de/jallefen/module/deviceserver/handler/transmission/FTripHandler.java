package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.session.FAbstractDeviceSessionHandler;
import de.jallefen.module.deviceserver.persistence.trip.TripEntity;
import de.jallefen.module.deviceserver.persistence.trip.TripRepository;
import de.jallefen.module.deviceserver.server.host.FTcpServer;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.extended.FTripTransmission;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles trip messages
 * 
 * Creates a {@link TripEntity} database entity when received
 */
@Component
public class FTripHandler extends FDefaultTransmissionHandler<FTripTransmission> {

    private final FAbstractDeviceSessionHandler deviceSessionHandler;
    private final TripRepository tripRepository;

    @Autowired
    public FTripHandler(FAbstractDeviceSessionHandler deviceSessionHandler, TripRepository tripRepository, ITransmissionDao transmissionDao, FTcpServer tcpServer, FDeviceManager deviceManager) {
        this.deviceSessionHandler = deviceSessionHandler;
        this.tripRepository = tripRepository;

        setTransmissionDao(transmissionDao);
        setTcpServer(tcpServer);
        setDeviceManager(deviceManager);
    }
    
    /**
     * Registration runs after injection, so the session handler gets a fully built handler for
     * FTripTransmission.
     */
    @PostConstruct
    public void init() {
        deviceSessionHandler.addReceivedTransmissionHandler(FTripTransmission.class, this);
    }
    
    @Override
    protected void handleTransmissionData(FTripTransmission pTransmission) {
        // A null transmission or missing trip data leaves the repository untouched.
        if (pTransmission == null) {
            return;
        }
        
        FTripData tripData = pTransmission.getTripData();
        
        if (tripData == null) {
            mLogger.info("transmission contains no trip data");
            return;
        }
        
        // Only the newest trip by start time is considered. Older incomplete trips for the same
        // IMEI stay as they are.
        TripEntity trip = tripRepository.findFirstByImeiOrderByStartTimeDesc(pTransmission.getImei()).orElse(null);
        // Uses the GPS timestamp only with a fix, otherwise the transmission timestamp, both in
        // epoch milliseconds.
        Instant tripTime = Instant.ofEpochMilli(pTransmission.getGps() != null && pTransmission.getGps().isFix() ? pTransmission.getGps().getGpsTimestamp() : pTransmission.getTransmissionTimestamp()); 
        
        switch (tripData.getTripState()) {
        case TRIP_START: {
        	mLogger.debug("[{}] trip start detected", pTransmission.getImei());
        	
            // Ending the old trip one second before the new start keeps the two trips from
            // overlapping. It is saved and reported before the new trip exists.
            if (trip != null && !trip.isComplete()) {
                // there is already an incomplete trip, end it
            	trip.setEndTime(tripTime.minusSeconds(1));
            	trip.updateDuration();
            	trip.setDirty(true);
            	trip.setComplete(true);
            	
            	// check trip
				checkTrip(trip);
            	
            	tripRepository.save(trip);
            	
            	// trip finished
            	onTripStopReceived(trip, null);
            	
            	mLogger.debug("[{}] finished incomplete trip", pTransmission.getImei());
            }
            
            // start new trip
            trip = new TripEntity();
            trip.setImei(pTransmission.getImei());
            trip.setStartTime(tripTime);
            trip.setComplete(false);
            
            // The new trip is saved incomplete so that a later stop finds it as the newest trip.
            tripRepository.save(trip);
            
            // trip started
            onTripStartReceived(trip, pTransmission);
            
            mLogger.debug("[{}] trip started", pTransmission.getImei());
            
            break; }
            
        case TRIP_STOP: {
        	mLogger.debug("[{}] trip stop detected", pTransmission.getImei());
        	
            if (trip == null || trip.isComplete()) {
                // create an incomplete trip which we got only a stop message from
                trip = new TripEntity();
                trip.setImei(pTransmission.getImei());
                // Start is computed back from the reported duration: a stop at 1,000,000 ms with
                // duration 600,000 ms gives start 400,000 ms.
                trip.setStartTime(tripTime.minus(Duration.ofMillis(tripData.getDuration())));
                trip.setDirty(true);
                
                mLogger.debug("[{}] started incomplete trip", pTransmission.getImei());
            }
            
            trip.setEndTime(tripTime);
            
            // A duration of 0 falls back to the span between start and end. Otherwise the device's
            // value is kept even if it differs from that span.
            if (tripData.getDuration() == 0) {
            	trip.updateDuration();
            } else {
            	trip.setDuration(Duration.ofMillis(tripData.getDuration()));
            }
            
            trip.setDistance((double) tripData.getDistance());
            trip.setMaxSpeed(tripData.getMaxSpeed());
            trip.setClimb(tripData.getClimb());
            trip.setComplete(true);
            
            // check trip
			checkTrip(trip);
			
            tripRepository.save(trip);
            
            if (trip.getDistance() == 0.0d) {
            	// that's a trip in "standby mode"
            }
            
            // trip finished
            onTripStopReceived(trip, pTransmission);
            
            mLogger.debug("[{}] trip finished", pTransmission.getImei());
            
            break; }
        // Trip states other than start and stop change nothing.
        default:
            break;
        }
    }
    
    /**
     * checks trip timings and fixes them
     * 
     * @param trip
     */
	protected void checkTrip(TripEntity trip) {
		// Runs before every save of a finished trip, so a stored finished trip never has a zero
		// duration. A null trip is ignored.
		if (trip != null) {
			if (trip.getDuration().isZero()) {
				// set minimal trip length to 1ms
				trip.setDuration(Duration.ofMillis(1));
			}
		}
	}
    
    /**
     * Called when a trip start command is received from the device
     * 
     * Override this method if you want to do something
     * 
     * @param trip
     * @param transmission
     */
    protected void onTripStartReceived(TripEntity trip, FTripTransmission transmission) {
    	// nothing to do here for default handler
    }
    
    /**
     * Called whenever a trip gets finished; the transmission is null when an
     * incomplete trip is ended by a new trip start
     * 
     * Override this method if you want to do something whenever a trip gets stopped
     * 
     * @param trip
     * @param transmission
     */
    protected void onTripStopReceived(TripEntity trip, FTripTransmission transmission) {
    	// nothing to do here for default handler
    }
}
