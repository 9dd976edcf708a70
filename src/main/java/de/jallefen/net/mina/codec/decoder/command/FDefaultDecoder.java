package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

/**
 * This is a mere dummy class for the "default" frame.
 *
 */
public class FDefaultDecoder extends FAbstractCommandDecoder<FCommandTransmission> {
}
