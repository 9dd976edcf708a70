/*
 * Signals failures in key creation, encryption and decryption; the two-argument form keeps the
 * underlying exception as the cause.
 */
package de.jallefen.module.deviceserver.server.encryption;

import de.jallefen.FException;

public class FEncryptionException extends FException {
	private static final long serialVersionUID = -451714325550696878L;

	public FEncryptionException(String pMessage) {
		super(pMessage);		
	}
	
	public FEncryptionException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
