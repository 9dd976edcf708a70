package de.jallefen.net.mina.common;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.server.encryption.encrypter.Encrypter;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.FTransmissionFormatException;
import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;
import de.jallefen.net.mina.codec.decoder.util.HistoryRecord;
import de.jallefen.net.mina.util.Pattern;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * Per-session state stored as an IoSession attribute under CONFIG. It holds the active
 * transmission and decoder, the decoder and sync states, the frame marks, the proxy sessions and
 * the encrypter.
 */
public class SessionConfig {

    private FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * The encoder and the data decoders read the config from the session under this attribute key.
     */
    public static final String CONFIG = "CONFIG";

    /**
     * Static and not final, so a change applies to every session.
     */
    public static int MAX_TEXT_LENGTH = 1000;

    /**
     * Modes identifying the kind of data currently read from the device.
     */
    public enum READ_DATA_MODES {

        /**
         * File transfer is the only mode with checkFirstChar() false.
         */
        DATA_FILETRANSFER(false),
        DATA_HISTORY(true),
        DATA_CAMERA(true),
        DATA_TEXT(true);

        private final boolean mCheckFirstChar;

        READ_DATA_MODES(boolean pCheckFirstChar) {
            mCheckFirstChar = pCheckFirstChar;
        }
        public boolean checkFirstChar() {
            return mCheckFirstChar;
        }

    }


    public enum DECODER_STATES {
        /**
         * Searches the file start (Record Header) of a history file
         */
        SEARCH_START,

        /**
         * Searches the file header.
         */
        SEARCH_CODE,

        /**
         * Searches the file end (Record Header) of a history file.
         */
        SEARCH_END,

        /**
         * Idle mode after reading and processing a command.
         */
        IDLE,

        /**
         * Searches the frame start mark of the set of binary marks or the current
         * start text mark, depending on which one is found first.
         */
        START_FRAME,

        /**
         * Reads the data after the start mark until the stop mark of the
         * current set is found.
         */
        DATA_FRAME,

        /**
         * Reads the stop mark of the current start/stop combination
         * until End-of-Frame is found.
         */
        END_FRAME
    }

    /**
     * States of the clock-synchronization detection.
     */
    public enum SYNC_STATES {
        /**
         * Idle state.
         */
        SYNC_IDLE,

        /**
         * Indicates that the second minute has a synchronization flag.
         */
        SYNC_START,

        /**
         * Indicates that the second minute has no more the synchronization flag.
         */
        SYNC_STOP,

        /**
         * Indicates that a synchronization is in process.
         */
        SYNC_RUNNING
    }


    private Long mSessionId = null;

    private boolean mInitialEncryptionCheck;
    private Encrypter encrypter;

    /**
     * Holds sessions of client connectors connecting to other stations for proxying purposes.
     * The key of the hashmap is the configured name of the proxy session.
     */
    private Map<String, IoSession> mProxySessions;

    /**
     * The historyRecord which is currently processed.
     */
    private HistoryRecord mHistoryRecord = null;

    /**
     * The FCommandTransmission object which will hold received data.
     */
    private FCommandTransmission mTransmission = null;

    /**
     * the currently running command decoder object if any.
     */
    private ICommandDecoder mActiveDecoder = null;

    /**
     * reflects the current mode of the device
     */
    READ_DATA_MODES mDataMode = READ_DATA_MODES.DATA_TEXT;

    /**
     * The internal state of the decoding process.
     */
    DECODER_STATES mDecoderState = DECODER_STATES.SEARCH_START;

    /**
     * The internal state of the clock-synchronization detection process.
     */
    SYNC_STATES mSyncState = SYNC_STATES.SYNC_IDLE;

    /**
     * Current pattern for marking start of text frames. Defaults to '$'.
     */
    Pattern mStartText = new Pattern("$");

    /**
     * Current pattern for marking end of text frames. Defaults to CR/LF.
     */
    Pattern mStopText = new Pattern("\r\n");

    /**
     * Current pattern for marking start of binary text frames. Defaults to '!'.
     */
    Pattern mStartTextBinary = new Pattern("!");

    /**
     * Current start binary frame mark, defaults to 'BA'.
     */
    byte mStartBinary = (byte) Integer.parseInt("BA", 16);

    /**
     * Current end binary frame mark, defaults to 'EA'.
     */
    byte mStopBinary = (byte) Integer.parseInt("EA", 16);



    public SessionConfig() {

        super();

        // LinkedHashMap keeps insertion order, so proxy sessions are closed in the order they were
        // added.
        mProxySessions = new LinkedHashMap<String, IoSession>();
    }


    /**
     * Closes all proxy sessions.
     */
    public final void onSessionClose() {

        // In MINA, close(false) lets pending writes be flushed before the proxy session closes.
        for (IoSession tProxySession : getProxySessions()) {
            tProxySession.close(false);
        }
    }


    public final void setSessionId(Long pId) {
        mSessionId = pId;
    }


    public final Long getSessionId() {
        return mSessionId;
    }


    public boolean isInitialEncryptionCheck() {
        return mInitialEncryptionCheck;
    }

    public void setInitialEncryptionCheck(boolean initialEncryptionCheck) {
        this.mInitialEncryptionCheck = initialEncryptionCheck;
    }

    /**
     * The session counts as encrypted exactly when an encrypter is set; setEncrypter(null) turns
     * this off.
     */
    public boolean isEncrypted() {
        return encrypter != null;
    }

    public Encrypter getEncrypter() {
        return encrypter;
    }

    public void setEncrypter(Encrypter pEncrypter) {
        this.encrypter = pEncrypter;
    }


    public final Collection<IoSession> getProxySessions() {
        return mProxySessions.values();
    }

    public final IoSession getProxySession(String pName) {
        return mProxySessions.get(pName);
    }

    public final void addProxySession(String pName, IoSession pSession) throws FException {

        // Null or empty names and null sessions are rejected. A name that already exists throws
        // rather than replacing the entry.
        if (pName == null || pName.isEmpty()) {
            throw new FException("You must specify a name for a proxy connector session.");
        }

        if (pSession == null) {
            throw new FException("The proxy connector session must not be null.");
        }

        // The duplicate check and the put are done under one lock on the map, so two adds of the
        // same name that both take this lock cannot both insert.
        synchronized(mProxySessions) {
            if (mProxySessions.containsKey(pName)) {
                throw new FException("A proxy connector session with the given name already exists.");
            }

            mProxySessions.put(pName, pSession);
            mLogger.debug("added proxy connector session with name [{}]", pName);
        }
    }

    public final void removeProxySession(String pName) {

        // A null, empty or unknown name is ignored. Removing an entry does not close its session.
        if (pName != null && ! pName.isEmpty()) {
            mProxySessions.remove(pName);
        }
    }

    /**
     * The given map is stored by reference and is used by all later adds, removes and closes.
     */
    public final void setProxySessions(Map<String, IoSession> pProxySessions) {
        mProxySessions = pProxySessions;
    }


    public final void setHistoryRecord(HistoryRecord pRecord) {
        mHistoryRecord = pRecord;
    }

    public final HistoryRecord getHistoryRecord() {
        return mHistoryRecord;
    }

    public FCommandTransmission getTransmission() {
        return mTransmission;
    }

    public final void setTransmission(FCommandTransmission pTransmission) {
        mTransmission = pTransmission;
    }

    public final void setActiveDecoder(ICommandDecoder pDecoder) {
        mActiveDecoder = pDecoder;
    }

    public final ICommandDecoder getActiveDecoder() {
        return mActiveDecoder;
    }


    public final void setStartTextMark(String pMark) throws FTransmissionFormatException {

        if (pMark == null) {
            throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
        }

        if (pMark.equals(getStopTextMark())) {
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        }

        // A new Pattern is created, so a Pattern fetched earlier through the getter still holds
        // the old mark.
        mStartText = new Pattern(pMark);
    }

    public final Pattern getStartTextMark() {
        return mStartText;
    }


    public Pattern getStartTextBinaryMark() {
        return mStartTextBinary;
    }

    public final void setStopTextMark(String pMark) throws FTransmissionFormatException {

        if (pMark == null) {
            throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
        }

        if (pMark.equals(getStartTextMark())) {
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        }

        mStopText = new Pattern(pMark);
    }

    public final Pattern getStopTextMark() {
        return mStopText;
    }


    public final void setStartBinaryMark(byte pMark) throws FTransmissionFormatException {

        // Start and stop must always differ. To swap the defaults, set one mark to a third value
        // first: setting start to the stop value fails while stop still holds it.
        if (pMark == getStopBinaryMark()) {
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        }

        mStartBinary = pMark;
    }

    public final byte getStartBinaryMark() {
        return mStartBinary;
    }


    public final void setStopBinaryMark(byte pMark) throws FTransmissionFormatException {

        // Same rule as for the start mark: a stop equal to the current start is refused.
        if (pMark == getStartBinaryMark()) {
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        }

        mStopBinary = pMark;
    }

    public final byte getStopBinaryMark() {
        return mStopBinary;
    }


    /**
     * Sets the decoding mode for the given session.
     */
    public final void setDataMode(READ_DATA_MODES pMode) {
        // No null check is made here.
        mDataMode = pMode;
    }

    /**
     *
     * @return currently active data mode for the given session.
     */
    public final READ_DATA_MODES getDataMode() {
        return mDataMode;
    }

    /**
     * Sets the decoder mode for the given session.
     */
    public final void setDecoderState(DECODER_STATES pState) {
        mDecoderState = pState;
    }

    /**
     *
     * @return currently active decoder state for the given session.
     */
    public final DECODER_STATES getDecoderState() {
        return mDecoderState;
    }


    /**
     * Sets the synchronisation-mode for the given session.
     */
    public final void setSyncState(SYNC_STATES pState) {
        mSyncState = pState;
    }

    /**
     * @return currently active synchronisation-state for the given session.
     */
    public final SYNC_STATES getSyncState() {
        return mSyncState;
    }
}
