package de.jallefen.logging;

import org.slf4j.LoggerFactory;

/**
 * Hands out {@link FLogger}s, by class or by name.
 */
public final class FLoggerFactory {

    private FLoggerFactory() {
    }

    /**
     * @param pClass
     *          the class that logs
     * @return a logger named after the class
     */
    public static FLogger getLogger(final Class<?> pClass) {
        return new FLogger(LoggerFactory.getLogger(pClass));
    }

    /**
     * @param pName
     *          the name of the logger
     * @return the logger with that name
     */
    public static FLogger getLogger(final String pName) {
        return new FLogger(LoggerFactory.getLogger(pName));
    }
}
