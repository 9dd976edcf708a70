/*
 * Copies the operator, area and cell values parsed from a header frame onto dedicated fields of
 * the cell-info transmission held by the session config, and removes them from the generic values.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FCellInfoTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FCellInfoDecoder extends FAbstractCommandDecoder<FCellInfoTransmission> {

    private static final String OPERATOR = "op";
    private static final String AREA = "lac";
    private static final String CELL = "cid";

    @Override
    protected final boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        FCellInfoTransmission tTransmission = getTransmission(tConfig);

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // All three are kept as strings without conversion; for op='26201' lac='1234' cid='5678'
        // the setters receive those texts, already trimmed by the base parser.
        tTransmission.setOperator(tTransmission.getAndRemoveValue(OPERATOR));
        tTransmission.setArea(tTransmission.getAndRemoveValue(AREA));
        tTransmission.setCell(tTransmission.getAndRemoveValue(CELL));

        return true;
    }
}
