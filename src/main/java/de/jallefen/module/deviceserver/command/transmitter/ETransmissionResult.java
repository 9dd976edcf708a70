/*
 * Outcomes of a transmission; FTransmitter never returns UNDEFINED.
 */
package de.jallefen.module.deviceserver.command.transmitter;

public enum ETransmissionResult {
	
	// states
	
	UNDEFINED,
	TIMEOUT,
	SUCCESS,
	ERROR,
	ABORT,
	BROKEN;
	
}
