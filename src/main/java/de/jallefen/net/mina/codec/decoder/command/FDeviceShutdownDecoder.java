/*
 * Closes the device connection once its transmission has been written out.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

import org.apache.mina.core.session.IoSession;

/**
 * Decoder for disconnect.
 *
 */
public class FDeviceShutdownDecoder extends FAbstractCommandDecoder<FCommandTransmission> {

    @Override
    protected void afterSend(final IoSession pSession) {
        // Passing true closes at once, without waiting for queued writes.
        pSession.close(true);
    }
}
