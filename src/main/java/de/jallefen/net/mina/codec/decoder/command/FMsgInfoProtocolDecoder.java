/*
 * Uses the inherited command decoder behaviour unchanged, typed to plain FCommandTransmission.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FMsgInfoProtocolDecoder extends FAbstractCommandDecoder<FCommandTransmission> {

}
