/*
 * Base for per-device transfer handlers, holding the device IMEI fixed at construction and a
 * logger named after the concrete subclass.
 */
package de.jallefen.module.deviceserver.filetransfer;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

public abstract class AbstractFileTransfer {

	protected FLogger		logger	= FLoggerFactory.getLogger(getClass());
	private final long	imei;

	public AbstractFileTransfer(final long pImei) {
		imei = pImei;
	}

	public long getImei() {
		return imei;
	}
}
