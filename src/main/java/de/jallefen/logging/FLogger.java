package de.jallefen.logging;

import org.slf4j.Logger;

/**
 * The project's logger: a thin face over an SLF4J {@link Logger}. Messages take <code>{}</code>
 * placeholders; a {@link Throwable} as the last argument is logged with its stack trace.
 */
public class FLogger {
    /**
     * The SLF4J logger the messages are handed to.
     */
    private final Logger mLogger;

    /**
     * Creates a logger that hands its messages to the given SLF4J logger.
     * 
     * @param pLogger
     *          the SLF4J logger
     */
    FLogger(final Logger pLogger) {
        mLogger = pLogger;
    }

    /**
     * Logs a message at the given level.
     * 
     * @param pLevel
     *          the level; {@link Level#FATAL} is logged as an error
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void log(final Level pLevel, final String pMessage, final Object... pArguments) {
        switch (pLevel) {
        case TRACE:
            mLogger.trace(pMessage, pArguments);
            break;
        case DEBUG:
            mLogger.debug(pMessage, pArguments);
            break;
        case INFO:
            mLogger.info(pMessage, pArguments);
            break;
        case WARN:
            mLogger.warn(pMessage, pArguments);
            break;
        default:
            mLogger.error(pMessage, pArguments);
            break;
        }
    }

    /**
     * Logs a message at level TRACE.
     * 
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void trace(final String pMessage, final Object... pArguments) {
        mLogger.trace(pMessage, pArguments);
    }

    /**
     * Logs a message at level DEBUG.
     * 
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void debug(final String pMessage, final Object... pArguments) {
        mLogger.debug(pMessage, pArguments);
    }

    /**
     * Logs a message at level INFO.
     * 
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void info(final String pMessage, final Object... pArguments) {
        mLogger.info(pMessage, pArguments);
    }

    /**
     * Logs a message at level WARN.
     * 
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void warn(final String pMessage, final Object... pArguments) {
        mLogger.warn(pMessage, pArguments);
    }

    /**
     * Logs a message at level ERROR.
     * 
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void error(final String pMessage, final Object... pArguments) {
        mLogger.error(pMessage, pArguments);
    }

    /**
     * @return true if messages at level TRACE are logged
     */
    public boolean isTraceEnabled() {
        return mLogger.isTraceEnabled();
    }

    /**
     * @return true if messages at level DEBUG are logged
     */
    public boolean isDebugEnabled() {
        return mLogger.isDebugEnabled();
    }

    /**
     * @return true if messages at level WARN are logged
     */
    public boolean isWarnEnabled() {
        return mLogger.isWarnEnabled();
    }

    /**
     * @return true if messages at level ERROR are logged
     */
    public boolean isErrorEnabled() {
        return mLogger.isErrorEnabled();
    }
}
