/*
 * Turns the key/value pairs that the base class parsed from a header frame into an ANT sensor
 * record on the session's transmission. The base decodeHeader has already created the
 * transmission, filled its values and stored it on the session config before afterDecodeHeader
 * runs, so this hook reads it back from there. Each recognised key is removed once read, so it
 * does not also remain as a generic value.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.data.ant.IAntData;
import de.jallefen.module.deviceserver.transmission.extended.FAntTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FAntDecoder extends FAbstractCommandDecoder<FAntTransmission> {

    /**
     * Header keys for heart beat, steps, cadence and rotations; the base parser strips the quotes
     * and trims, so beat='72' arrives here as the text 72.
     */
    public static final String BEAT = "beat";
    public static final String STEPS = "step";
    public static final String CADENCE = "cad";
    public static final String ROTATIONS = "rot";

    @Override
    protected final boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final FAntTransmission tTransmission = this.getTransmission(tConfig);

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        // createAntData is called before any key is checked, so it runs even for a header that
        // carries none of the four keys.
        final IAntData tAntData = tTransmission.createAntData();
        if (tTransmission.hasValue(BEAT)) {
            try {
                // The text 72 becomes 72; a non-integer such as 7x only logs a warning and leaves
                // the field unset, and the key is gone anyway because getAndRemoveValue runs
                // before Integer.valueOf fails.
                tAntData.setHeartBeat(Integer.valueOf(tTransmission.getAndRemoveValue(BEAT)));
            } catch (NumberFormatException tException) {
                mLogger.warn("[{}] Couldn't convert ant heartbeat: {}", tConfig.getSessionId(), tException.toString());
            }
        }
        if (tTransmission.hasValue(STEPS)) {
            try {
                tAntData.setStepCount(Integer.valueOf(tTransmission.getAndRemoveValue(STEPS)));
            } catch (NumberFormatException tException) {
                mLogger.warn("[{}] Couldn't convert ant step count: {}", tConfig.getSessionId(), tException.toString());
            }
        }
        if (tTransmission.hasValue(CADENCE)) {
            try {
                tAntData.setCadence(Integer.valueOf(tTransmission.getAndRemoveValue(CADENCE)));
            } catch (NumberFormatException tException) {
                mLogger.warn("[{}] Couldn't convert ant cadence: {}", tConfig.getSessionId(), tException.toString());
            }
        }
        if (tTransmission.hasValue(ROTATIONS)) {
            try {
                tAntData.setRotations(Integer.valueOf(tTransmission.getAndRemoveValue(ROTATIONS)));
            } catch (NumberFormatException tException) {
                mLogger.warn("[{}] Couldn't convert ant rotations: {}", tConfig.getSessionId(), tException.toString());
            }
        }
        // Content code 128 is added every time, even when no key was present or every conversion
        // failed.
        tTransmission.addContent((short) 128);

        return true;
    }
}
