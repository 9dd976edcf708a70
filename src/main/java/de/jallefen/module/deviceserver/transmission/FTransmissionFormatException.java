package de.jallefen.module.deviceserver.transmission;

import de.jallefen.FException;

/**
 * Implements an exception which is thrown if a transmission
 * isn't valid.
 */
public class FTransmissionFormatException
	extends FException {
	
	// *******************
	// STATIC DECLARATIONS
	// *******************
	private static final long serialVersionUID = -4685388814733335061L;
	
	// *********************
	// CONSTRUCTION
	// *********************	
	/**
	 * Initializing constructor.
	 * 
	 */
	public FTransmissionFormatException () {
		// All four constructors hand straight to FException, without adding a message or cause
		// here.
		super();
	}

	/**
	 * Initializing constructor with error message.
	 * 
	 * @param ipMessage Error message
	 */
	public FTransmissionFormatException (String ipMessage) {
		super (ipMessage);
	}
	
	/**
	 * Initializing constructor with error message.
	 * 
	 * @param ipMessage Error message
	 * @param ipCause Cause, another exception
	 */
	public FTransmissionFormatException (String ipMessage, Throwable ipCause) {
		// Keeps the underlying exception as cause, so the stack trace of the original parse
		// failure stays available to the caller.
		super(ipMessage, ipCause);
	}

	/**
	 * Initializing constructor with cause.
	 * 
	 * @param ipCause Cause, another exception
	 */
	public FTransmissionFormatException (Throwable ipCause) {
		super(ipCause);
	}
}
