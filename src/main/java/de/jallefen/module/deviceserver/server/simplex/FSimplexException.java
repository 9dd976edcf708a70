package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.FException;

/**
 * A simplex message (<code>stuMessage</code>) that can't be read.
 */
public class FSimplexException extends FException {
	private static final long serialVersionUID = 3390571839174538262L;

	/**
	 * @param pMessage what is wrong with the message
	 */
	public FSimplexException(String pMessage) {
		super(pMessage);
	}
}
