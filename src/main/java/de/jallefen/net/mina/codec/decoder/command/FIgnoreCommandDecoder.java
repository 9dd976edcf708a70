/*
 * Builds the default command transmission and marks it to be ignored, so it is decoded as usual
 * but flagged.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FIgnoreCommandDecoder extends FDefaultDecoder {

	@Override
	protected FCommandTransmission createTransmission() {
		FCommandTransmission   tTransmission = super.createTransmission();
		tTransmission.setIgnoreTransmission( true );
		return tTransmission;
	}

}
