package de.jallefen.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * A {@link PrintStream} that writes each line printed to it as one message of a logger, e.g. to take
 * over <code>System.out</code>. What the logger itself prints while a line is being logged goes to
 * the backup stream, so a logger that writes to the redirected stream can't loop.
 */
public class RedirectToLogPrintStream extends PrintStream {
    /**
     * Set while this thread hands a line to the logger.
     */
    private static final ThreadLocal<Boolean> sLogging = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * The logger the lines go to.
     */
    private final FLogger mLogger;
    /**
     * The level of the messages.
     */
    private final Level mLevel;
    /**
     * The stream written to while a line is being logged.
     */
    private final PrintStream mBackup;
    /**
     * The characters of the line not yet complete.
     */
    private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

    /**
     * @param pLoggerName
     *          the name of the logger the lines go to
     * @param pLevel
     *          the level of the messages
     * @param pBackup
     *          the stream the logger's own output goes to while it logs a line
     */
    public RedirectToLogPrintStream(final String pLoggerName, final Level pLevel, final PrintStream pBackup) {
        super(pBackup, true);
        mLogger = FLoggerFactory.getLogger(pLoggerName);
        mLevel = pLevel;
        mBackup = pBackup;
    }

    @Override
    public synchronized void write(final int pByte) {
        if (sLogging.get()) {
            mBackup.write(pByte);
        } else if (pByte == '\n') {
            flushLine();
        } else if (pByte != '\r') {
            mLine.write(pByte);
        }
    }

    @Override
    public synchronized void write(final byte[] pBuffer, final int pOffset, final int pLength) {
        for (int i = pOffset; i < pOffset + pLength; i++) {
            write(pBuffer[i]);
        }
    }

    @Override
    public synchronized void flush() {
        if (sLogging.get()) {
            mBackup.flush();
        }
    }

    /**
     * Hands the collected line to the logger.
     */
    private void flushLine() {
        final String tLine = mLine.toString(Charset.defaultCharset());
        mLine.reset();
        sLogging.set(Boolean.TRUE);
        try {
            mLogger.log(mLevel, "{}", tLine);
        } finally {
            sLogging.set(Boolean.FALSE);
        }
    }
}
