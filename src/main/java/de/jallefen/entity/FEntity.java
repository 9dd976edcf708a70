package de.jallefen.entity;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

/**
 * Base of the mapped objects (classes marked {@link de.jallefen.mapping.base.annotations.AMappable}).
 */
public abstract class FEntity {

    /** Logging (transient: never mapped or serialized) */
    protected transient FLogger mLogger = FLoggerFactory.getLogger(getClass());
}
