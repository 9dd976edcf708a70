/*
 * Base for file transfer classes that fixes the device IMEI at construction and gives each
 * subclass a logger.
 */
package de.jallefen.module.deviceserver.filetransfer;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
 * Abstract base for file transfers.
 */
public abstract class AbstractFileTransfer {
    private final long imei;
    /**
     * getClass() gives the concrete subclass, so log lines carry the subclass name.
     */
    protected FLogger logger = FLoggerFactory.getLogger(this.getClass());

    public AbstractFileTransfer(long imei) {
        this.imei = imei;
    }

    public long getImei() {
        return imei;
    }

}
