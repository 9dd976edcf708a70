/*
 * General command exception; both constructors forward the message and an optional cause to
 * FException.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.FException;

public class FCommandException extends FException {

    private static final long serialVersionUID = -6068536389425477864L;

    public FCommandException(final String pMessage) {
        super(pMessage);
    }

    public FCommandException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }

}
