/*
 * Uses the base decoding unchanged, producing camera-data transmissions from its factory.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.module.deviceserver.transmission.extended.FCameraDataTransmission;

public class FCameraDataEventDecoder extends FAbstractCommandDecoder<FCameraDataTransmission> {

}
