/*
 * Turns a trip report into a trip event and trip data. The report's fields have already been
 * collected as string values on an FTripTransmission. Whether it is a start or a stop is not read
 * from the message but from mTripStart, which setTripStart sets on this decoder before
 * afterDecodeHeader runs. A stop also converts the distance, maximum speed, climb and duration
 * values. A value that does not parse is logged and left unset instead of failing the message.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.ESpeedUnit;
import de.jallefen.module.deviceserver.transmission.data.trip.ETripState;
import de.jallefen.module.deviceserver.transmission.data.trip.FTripData;
import de.jallefen.module.deviceserver.transmission.extended.FTripTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * <p>Trip report decoder</p>
 * <ul>
 * <li>{@link FTripTransmission}</li>
 * </ul>
 */
public class FTripDecoder extends FAbstractCommandDecoder<FTripTransmission> {

    /**
     * Keys of the string values read from the transmission for a trip stop.
     */
    private final static String DISTANCE = "dist";
    private final static String DURATION = "dur";
    private final static String CLIMB = "hgt";
    /* NOTE: KMH */
    private final static String MAXSPEED = "spd";

    /**
     * Defaults to false, so a decoder whose setter was never called reports trip stops.
     */
    private boolean mTripStart; // indicates a trip report in start or end state


    /*
     * COMMANDS
     */

    /**
     * {@inheritDoc}<br> Creates the trip event and, for a trip stop, the trip report data from the
     * transmission values, then terminates the message decoding
     */
    @Override
    protected final boolean afterDecodeHeader(IoSession pSession, final byte[] pIn, ProtocolDecoderOutput pOut) throws FException {
        // The transmission comes from the session's SessionConfig; without one
        // DecoderStateException is thrown.
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final FTripTransmission tTransmission = getTransmission(tConfig);
        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        FTripData tTripData = tTransmission.createTripData();
        IEvent tTripEvent = tTransmission.createEvent();

        // Flag 16 is added for every trip report, start or stop, even if later values fail to
        // parse.
        tTransmission.addContent((short) 16);

        // The event time is the GPS time only when a GPS object exists and has a fix; otherwise
        // the transmission's own timestamp is used.
        tTripEvent.setEventTimestamp(
            tTransmission.getGps() != null && tTransmission.getGps().isFix() ?
                tTransmission.getGps().getGpsTimestamp() :
                tTransmission.getTransmissionTimestamp()
        );
        tTripEvent.setType(EEventType.EVENT);

        if (mTripStart) {
            tTripEvent.setSubType("trip.start");
            tTripData.setTripState(ETripState.TRIP_START);
        } else {
            tTripEvent.setSubType("trip.stop");
            tTripData.setTripState(ETripState.TRIP_STOP);
        }

        // Start reports carry no summary values, so only stops read them.
        if (!mTripStart) {
            /* Trip report
             * ===========
             * distance
             * max. speed [m/s]
             * climb
             * duration [ms]
             */

            if (tTransmission.hasValue(DISTANCE)) {
                try {
                    // A distance that is not a valid float is logged and left unset.
                    tTripData.setDistance(Float.valueOf(tTransmission.getAndRemoveValue(DISTANCE)));
                } catch (NumberFormatException tException) {
                    mLogger.warn("[{}] Couldn't convert trip length: {}", tConfig.getSessionId(),
                        tException.toString());
                }
            }
            if (tTransmission.hasValue(MAXSPEED)) {
                try {
                    // The speed value is in km/h and is stored in m/s after conversion through
                    // ESpeedUnit.KMH.
                    tTripData.setMaxSpeed(ESpeedUnit.KMH.convertToMPS(Float
                        .valueOf(tTransmission.getAndRemoveValue(MAXSPEED)).floatValue()));
                } catch (NumberFormatException tException) {
                    mLogger.warn("[{}] Couldn't convert trip max speed: {}", tConfig.getSessionId(),
                        tException.toString());
                }
            }
            if (tTransmission.hasValue(CLIMB)) {
                try {
                    tTripData.setClimb(Integer.valueOf(tTransmission.getAndRemoveValue(CLIMB)));
                } catch (NumberFormatException tException) {
                    mLogger.warn("[{}] Couldn't convert trip climb: {}", tConfig.getSessionId(), tException.toString());
                }
            }
            if (tTransmission.hasValue(DURATION)) {
                // Duration is expected as H:M:S and summed to milliseconds: "01:02:03" gives
                // 3600000 + 120000 + 3000 = 3723000. Fewer than three parts throws an index
                // exception, which is caught like a parse error.
                String tDurationString = tTransmission.getValue(DURATION);
                long tDuration = 0L;
                String tDurationParts[] = tDurationString.trim().split(":");
                try {
                    tDuration += Long.valueOf(tDurationParts[0]) * 60 * 60 * 1000;
                    tDuration += Long.valueOf(tDurationParts[1]) * 60 * 1000;
                    tDuration += Long.valueOf(tDurationParts[2]) * 1000;

                    // Set only after all three parts parsed, so a partial sum is never stored.
                    tTripData.setDuration(tDuration);
                } catch (Exception tException) {
                    mLogger.warn("[{}] Couldn't convert trip duration: {}", tConfig.getSessionId(), tException);
                }
            }
        }

        return true;
    }


    /*
     * GETTER / SETTER
     */

    public final void setTripStart(boolean pTripStart) {

        // The value stays until changed, so it applies to every later report decoded by this
        // instance.
        mTripStart = pTripStart;
    }
}
