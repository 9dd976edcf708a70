/*
 * Moves the CAN payload out of the header's generic values into a CAN data record on the
 * transmission that the base decodeHeader has just created and stored on the session config.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.data.can.ICanData;
import de.jallefen.module.deviceserver.transmission.extended.FCanTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FCanDecoder extends FAbstractCommandDecoder<FCanTransmission> {

    public static final String DATA = "data";

    @Override
    protected boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final FCanTransmission tTransmission = this.getTransmission(tConfig);

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        final ICanData tCanData = tTransmission.createCanData();
        // The value is passed on as text without parsing, so data='0A1B' stores 0A1B; the key is
        // removed so it is not kept twice.
        final String tData = tTransmission.getAndRemoveValue(DATA);
        tCanData.setCanData(tData);
        // Content code 256 is added every time, whether or not a data value was present.
        tTransmission.addContent((short) 256);

        return true;
    }

}
