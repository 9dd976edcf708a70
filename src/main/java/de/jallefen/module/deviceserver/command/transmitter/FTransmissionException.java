/*
 * Checked exception for transmission failures, carrying a message and optionally the underlying
 * cause.
 */
package de.jallefen.module.deviceserver.command.transmitter;

public class FTransmissionException extends Exception {

	// constants
	
	private static final long serialVersionUID = 1565983734973844571L;
	
	
	// constructor
	
	public FTransmissionException(String pMessage) {
		super(pMessage);
	}
	
	public FTransmissionException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
	
}
