/*
 * Exception for a command that is blocked; both constructors pass the message and an optional
 * cause on to FException.
 */
package de.jallefen.module.deviceserver.command;

import de.jallefen.FException;

public class FCommandBlockedException extends FException {

    private static final long serialVersionUID = 7221996196117027107L;

    public FCommandBlockedException(final String pMessage) {
        super(pMessage);
    }

    public FCommandBlockedException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }

}
