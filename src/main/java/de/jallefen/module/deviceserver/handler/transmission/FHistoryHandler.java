/*
 * Handles history chunks, which are batches of past transmission parts a device sends. It
 * registers itself with the device session handler for FHistoryTransmission after construction.
 * For each chunk it checks the device, saves the parts the validator returns, and reports the
 * first and last GPS times to the history jobs of the device's server session. It then derives
 * trip records from trip start and stop parts that have a GPS fix, creating trips on start and
 * completing the matching open trip on stop.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.handler.session.FAbstractDeviceSessionHandler;
import de.jallefen.module.deviceserver.handler.transmission.trip.TripDistanceUpdater;
import de.jallefen.module.deviceserver.history.FHistoryException;
import de.jallefen.module.deviceserver.history.FHistoryJob;
import de.jallefen.module.deviceserver.history.validator.FHistoryMessageValidator;
import de.jallefen.module.deviceserver.persistence.trip.TripEntity;
import de.jallefen.module.deviceserver.persistence.trip.TripRepository;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FHistoryHandler extends FAbstractTcpTransmissionHandler<FHistoryTransmission> {

    private final FAbstractDeviceSessionHandler deviceSessionHandler;
    private final ITransmissionDao mTransmissionDao;
    private final TripRepository tripRepository;

    /**
     * Dependencies are injected through the constructor; the session handler is needed for
     * self-registration in init.
     */
    @Autowired
    public FHistoryHandler(FAbstractDeviceSessionHandler deviceSessionHandler, ITransmissionDao mTransmissionDao, TripRepository tripRepository) {
        this.deviceSessionHandler = deviceSessionHandler;
        this.mTransmissionDao = mTransmissionDao;
        this.tripRepository = tripRepository;
    }

    /**
     * Without this registration the demux handler would not route FHistoryTransmission to this
     * class.
     */
    @PostConstruct
    public void init() {
        deviceSessionHandler.addReceivedTransmissionHandler(FHistoryTransmission.class, this);
    }

    @Override
    public void handleMessage(IoSession pSession, FHistoryTransmission pTransmission) throws Exception {
        // The session handler's messageReceived catches this and logs it.
        if (pTransmission == null) {
            throw new FHistoryException("Message not valid. Drop message ...");
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("History chunk received with {} parts", pTransmission.getTransmissionParts().size());
        }
        // An empty chunk returns before the device lookup, so it never fails for an unknown
        // device.
        if (pTransmission.getTransmissionParts().isEmpty()) {
            return;
        }

        // get device
        final FDeviceManager tDeviceManager = FDeviceManager.getInstance();
        final IDevice tDevice = tDeviceManager.getDevice(pTransmission.getImei());
        if (tDevice == null) {
            // An unknown device aborts the chunk before anything is saved or any trip is touched.
            throw new FHistoryException("[" + pTransmission.getImei() + "] No device found for given IMEI.");
        }

        // save history transmission parts
        List<FHistoryTransmissionPart> tHistoryParts = pTransmission.getTransmissionParts();
        final int tBeforeSize = tHistoryParts.size();
        // The validator's result replaces the list, and only those parts are saved and used for
        // the timestamp range. The log line counts the parts it kept.
        tHistoryParts = new FHistoryMessageValidator().validateHistoryParts(tHistoryParts);

        mLogger.debug("{} incoming history parts, {} not in database", tBeforeSize, tHistoryParts.size());
        if (!tHistoryParts.isEmpty()) {
            // save all transmission parts to database
            for (FHistoryTransmissionPart tTransmission : tHistoryParts) {
                mTransmissionDao.save(tTransmission);
            }

            // update history timestamps for all history jobs
            final long tMinTimestamp = tHistoryParts.get(0).getGps().getGpsTimestamp();
            long tMaxTimestamp = tHistoryParts.get(tHistoryParts.size() - 1).getGps().getGpsTimestamp();

            final FServerSessionManager tServerSessionManager = FServerSessionManager.getInstance();
            // The server session is looked up by device. Without a session or history jobs, the
            // saved parts simply produce no job update.
            final FAbstractServerSession tServerSession = tServerSessionManager.getServerSession(tDevice);

            mLogger.debug("Updating history timestamps: {} - {}", tMinTimestamp, tMaxTimestamp);
            if (tServerSession != null && tServerSession.hasSessionJobOfType(FHistoryJob.class)) {
                List<FHistoryJob> tHistoryJobs = tServerSession.getSessionJobs(FHistoryJob.class);
                for (FHistoryJob tHistoryJob : tHistoryJobs) {
                    tHistoryJob.updateHistoryTimestamps(tMinTimestamp, tMaxTimestamp);
                }
            }
        }

        // update trip times
        pTransmission.getTransmissionParts().stream().filter(transmission -> transmission.getTripData() != null)
                .filter(transmission -> transmission.getGps() != null && transmission.getGps().isFix())
                .forEach(transmission -> {
                    // Only parts with a GPS fix reach this point, so the trip time is always a GPS
                    // time in epoch milliseconds.
                    Instant tripTime = Instant.ofEpochMilli(transmission.getGps().getGpsTimestamp());
                    FTripData tripData = transmission.getTripData();
                    switch (tripData.getTripState()) {

                        case TRIP_START:
                            // A start creates a trip only if none exists for this device with
                            // exactly this start time; a resent start leaves the existing trip
                            // unchanged.
                            TripEntity trip = tripRepository.findByImeiAndStartTime(transmission.getImei(), tripTime).orElse(null);
                            if (trip == null) {
                                trip = new TripEntity();
                                trip.setImei(transmission.getImei());
                                trip.setStartTime(tripTime);
                                trip.setComplete(false);
                                tripRepository.save(trip);
                            }
                            break;

                        case TRIP_STOP:
                            // A stop matching an existing end time is skipped. Otherwise the
                            // latest trip starting at or before the stop time is closed if still
                            // open; for a start at 10:00 and a stop at 10:30 the duration is 30
                            // minutes.
                            trip = tripRepository.findByImeiAndEndTime(transmission.getImei(), tripTime).orElse(null);
                            if (trip == null) {
                                trip = tripRepository.findFirstByImeiAndStartTimeLessThanEqualOrderByStartTimeDesc(transmission.getImei(), tripTime).orElse(null);
                                if (trip != null && !trip.isComplete()) {
                                    trip.setEndTime(tripTime);
                                    trip.setDuration(Duration.between(trip.getStartTime(), tripTime));
                                    trip.setComplete(true);
                                    tripRepository.save(trip);
                                }

                                // update trip distance
                                if (trip != null) {
                                    // The distance updater starts for the found trip even when it
                                    // was already complete, as long as no trip already ended at
                                    // this stop time.
                                    new TripDistanceUpdater(tripRepository, trip).start();
                                }
                            }
                            break;

                        // Any other trip state leaves the trip records unchanged.
                        default:
                            break;
                    }
                });
    }

    protected void onHistoryReceived(long pFrom, long pTo) {
        // implement in sub type as you want
    }
}
