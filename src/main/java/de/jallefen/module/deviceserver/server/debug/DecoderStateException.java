/*
 * Unchecked exception with optional message and cause; its four constructors pass straight to
 * RuntimeException, so throwers need not declare it.
 */
package de.jallefen.module.deviceserver.server.debug;

public class DecoderStateException extends RuntimeException {
	
	private static final long serialVersionUID = -129312315038442185L;

	public DecoderStateException() {
		super();
	}

	public DecoderStateException(String pMessage) {
		super(pMessage);
	}
	
	public DecoderStateException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public DecoderStateException(Throwable pCause) {
		super(pCause);
	}
}
