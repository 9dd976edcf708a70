/*
 * Exception for history errors; both constructors pass the message and optional cause straight to
 * FException.
 */
package de.jallefen.module.deviceserver.history;

import de.jallefen.FException;

public class FHistoryException extends FException
{
	private static final long serialVersionUID = 4948607498269549242L;

	public FHistoryException(String pMessage)
	{
		super(pMessage);
	}

	public FHistoryException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
}
