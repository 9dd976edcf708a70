package de.jallefen.logging;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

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
     * Receives the messages the loggers log, besides SLF4J.
     */
    public interface IAppender {
        /**
         * @param pLevel
         *          the level of the message
         * @param pName
         *          the name of the logger
         * @param pMessage
         *          the message, placeholders filled in
         */
        void append(Level pLevel, String pName, String pMessage);
    }

    /**
     * The appender all loggers hand their messages to as well, or null.
     */
    private static volatile IAppender sAppender;

    /**
     * Sets the appender all loggers hand the messages they log to as well.
     * 
     * @param pAppender
     *          the appender, or null for none
     */
    public static void setAppender(final IAppender pAppender) {
        sAppender = pAppender;
    }

    /**
     * Hands a message to the appender if there is one and SLF4J logs the level.
     */
    private void append(final Level pLevel, final String pMessage, final Object[] pArguments) {
        IAppender tAppender = sAppender;
        if (tAppender != null && isEnabled(pLevel)) {
            tAppender.append(pLevel, mLogger.getName(), MessageFormatter.arrayFormat(pMessage, pArguments).getMessage());
        }
    }

    private boolean isEnabled(final Level pLevel) {
        switch (pLevel) {
        case TRACE:
            return mLogger.isTraceEnabled();
        case DEBUG:
            return mLogger.isDebugEnabled();
        case INFO:
            return mLogger.isInfoEnabled();
        case WARN:
            return mLogger.isWarnEnabled();
        default:
            return mLogger.isErrorEnabled();
        }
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
        append(pLevel, pMessage, pArguments);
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
        append(Level.TRACE, pMessage, pArguments);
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
        append(Level.DEBUG, pMessage, pArguments);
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
        append(Level.INFO, pMessage, pArguments);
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
        append(Level.WARN, pMessage, pArguments);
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
        append(Level.ERROR, pMessage, pArguments);
    }

    /**
     * Logs a message at level DEBUG with a marker (e.g. of a subsystem such as the file transfer).
     * 
     * @param pMarker
     *          the marker
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void debug(final Marker pMarker, final String pMessage, final Object... pArguments) {
        mLogger.debug(pMarker, pMessage, pArguments);
        append(Level.DEBUG, pMessage, pArguments);
    }

    /**
     * Logs a message at level INFO with a marker (e.g. of a subsystem such as the file transfer).
     * 
     * @param pMarker
     *          the marker
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void info(final Marker pMarker, final String pMessage, final Object... pArguments) {
        mLogger.info(pMarker, pMessage, pArguments);
        append(Level.INFO, pMessage, pArguments);
    }

    /**
     * Logs a message at level WARN with a marker (e.g. of a subsystem such as the file transfer).
     * 
     * @param pMarker
     *          the marker
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void warn(final Marker pMarker, final String pMessage, final Object... pArguments) {
        mLogger.warn(pMarker, pMessage, pArguments);
        append(Level.WARN, pMessage, pArguments);
    }

    /**
     * Logs a message at level ERROR with a marker (e.g. of a subsystem such as the file transfer).
     * 
     * @param pMarker
     *          the marker
     * @param pMessage
     *          the message with <code>{}</code> placeholders
     * @param pArguments
     *          the values of the placeholders
     */
    public void error(final Marker pMarker, final String pMessage, final Object... pArguments) {
        mLogger.error(pMarker, pMessage, pArguments);
        append(Level.ERROR, pMessage, pArguments);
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
