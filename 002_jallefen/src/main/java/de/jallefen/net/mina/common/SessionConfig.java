/*
 * Keeps the per-connection state that the codec and handler code share through the IoSession
 * attribute stored under CONFIG: the session id, named proxy sessions, history record,
 * transmission, active decoder, the read mode, the decoder and sync states, and the frame marks
 * for ASCII and binary framing. Proxy sessions are registered by unique name under a lock on their
 * map, and onSessionClose closes every proxy still registered when the owning session ends. The
 * mark setters enforce their preconditions by throwing FTransmissionFormatException. The state
 * fields are plain setters and getters with no transition checks, so callers decide the order of
 * states.
 */
package de.jallefen.net.mina.common;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.FTransmissionFormatException;
import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;
import de.jallefen.net.mina.codec.decoder.util.HistoryRecord;
import de.jallefen.net.mina.util.Pattern;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class SessionConfig {

    private FLogger mLogger;

    /**
     * Attribute key under which this object is stored on an IoSession; MainEncoder reads it with
     * this key and casts the result to SessionConfig.
     */
    public static final String CONFIG = "CONFIG";

    public static int MAX_TEXT_LENGTH = 1000;
    
    public enum READ_DATA_MODES {
        DATA_HISTORY,
        DATA_CAMERA,
        DATA_TEXT
    }

    public enum DECODER_STATES {
        SEARCH_START,   // ascii
        SEARCH_CODE,    // ascii
        SEARCH_END,     // ascii
        IDLE,           // binary
        START_FRAME,    // binary
        DATA_FRAME,     // binary
        END_FRAME       // binary
    }
    
    public enum SYNC_STATES {
        SYNC_IDLE, 
        SYNC_START,
        SYNC_STOP,
        SYNC_RUNNING
    }
    
    private Long mSessionId = null;
    /**
     * The constructor fills this with a LinkedHashMap, so getProxySessions and onSessionClose
     * visit proxies in the order they were added.
     */
    private Map<String, IoSession> mProxySessions;
    private HistoryRecord mHistoryRecord = null;
    private FCommandTransmission mTransmission = null;
    private ICommandDecoder mActiveDecoder = null;

    /**
     * A new session starts in text mode, searching for an ASCII start mark, with synchronisation
     * idle.
     */
    READ_DATA_MODES mDataMode = READ_DATA_MODES.DATA_TEXT;
    DECODER_STATES mDecoderState = DECODER_STATES.SEARCH_START;
    SYNC_STATES mSyncState = SYNC_STATES.SYNC_IDLE;
    
    /**
     * Default ASCII framing: a message starts with the start mark and ends at CR LF.
     */
    Pattern mStartText = new Pattern("$");                               // ASCII
    Pattern mStopText  = new Pattern("\r\n");                              // ASCII
    Pattern mStartTextBinary = new Pattern("!");                               // ASCII
    /**
     * Hex BA is 186, which the byte cast turns into -70; the stop mark EA is 234, which becomes
     * -22.
     */
    byte mStartBinary = (byte)Integer.parseInt("BA", 16);                  // Binary
    byte mStopBinary = (byte)Integer.parseInt("EA", 16);                   // Binary


    public SessionConfig() {
        mLogger = FLoggerFactory.getLogger(getClass());
        mProxySessions = new LinkedHashMap<>();
    }

    /**
     * Called when this session is closed.
     */
    public final void onSessionClose() {
        // close any proxy sessions left
        for (IoSession tProxySession : getProxySessions()) {
            // close(false) lets pending writes on the proxy flush before it closes; the entries
            // stay in the map afterwards.
            tProxySession.close(false);
        }
    }

    public final void setSessionId(Long pId) {
        mSessionId = pId;
    }
    
    public final Long getSessionId() {
        return mSessionId;
    }
    
    public final Collection<IoSession> getProxySessions() {
        // Returns the map's live values view rather than a copy, so later adds and removes show
        // through it.
        return mProxySessions.values();
    }
 
    /**
     * Gets the proxy connector session for the given name or null,
     * if no session with the given name exists.
     * 
     * @param pName the name
     */
    public final IoSession getProxySession(String pName) {
        return mProxySessions.get(pName);
    }
    
    public final void addProxySession(String pName, IoSession pSession) throws FException {
        // Names must be non-null and non-empty and the session non-null; a failing check throws
        // before the map is touched.
        if (pName == null || pName.isEmpty()) {
            throw new FException("You must specify a name for a proxy connector session.");
        }
        if (pSession == null)
            throw new FException("The proxy connector session must not be null.");
        // The duplicate check and the put happen under one lock on the map, so of two concurrent
        // adds with the same name only one succeeds. A duplicate throws and leaves the existing
        // entry in place.
        synchronized (mProxySessions) {
            if (mProxySessions.containsKey(pName))
                throw new FException("A proxy connector session with the given name already exists.");
            mProxySessions.put(pName, pSession);
            mLogger.debug("added proxy connector session with name [{}]", pName);
        }
    }

    /**
     * Removes a proxy connector session from the list of open sessions.
     * 
     * @param pName the sessions name
     */
    public final void removeProxySession(String pName) {
        // A null or empty name is ignored silently, and removing an unknown name has no effect;
        // the removed session is not closed.
        if (pName == null || pName.isEmpty()) {
            return;
        }
        mProxySessions.remove(pName);
    }
    
    public final void setProxySessions(Map<String, IoSession> pProxySessions) {
        // Replaces the whole map with the given one and uses it directly, so later adds write into
        // the caller's map and iteration order follows that map's type.
        mProxySessions = pProxySessions;
    }
   
    public final void setHistoryRecord(HistoryRecord pRecord) {
        mHistoryRecord = pRecord;
    }
 
    public final HistoryRecord getHistoryRecord() {
        return mHistoryRecord;
    }

    public final FCommandTransmission getTransmission() {
        return mTransmission;
    }

    public final void setTransmission(FCommandTransmission pTransmission) {
        this.mTransmission = pTransmission;
    }

    public final void setActiveDecoder(ICommandDecoder pDecoder) {
        mActiveDecoder = pDecoder;
    }
 
    public final ICommandDecoder getActiveDecoder() {
        return mActiveDecoder;
    }

    public final void setStartTextMark(String pMark) throws FTransmissionFormatException {
        // Only null is rejected here; any other string is wrapped in a new Pattern.
        if (pMark == null)
            throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
        if (pMark.equals(getStopTextMark()))
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        mStartText = new Pattern(pMark);
    }

    public final Pattern getStartTextMark() {
        return mStartText;
    }
    
    public Pattern getStartTextBinaryMark() {
        return mStartTextBinary;
    }
    
    public final void setStopTextMark(String pMark) throws FTransmissionFormatException {
        if (pMark == null)
            throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
        if (pMark.equals(getStartTextMark()))
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        mStopText = new Pattern(pMark);
    }

    public final Pattern getStopTextMark() {
        return mStopText;
    }
    
    public final void setStartBinaryMark(byte pMark) throws FTransmissionFormatException {
        // Compared against the current stop byte: with the defaults, setting the start mark to
        // (byte)0xEA throws. Swapping BA and EA therefore needs a third value in between, because
        // the first direct step would collide.
        if (pMark == getStopBinaryMark())
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        mStartBinary = pMark;
    }

    public final byte getStartBinaryMark() {
        return mStartBinary;
    }
    
    public final void setStopBinaryMark(byte pMark) throws FTransmissionFormatException {
        // Mirrors setStartBinaryMark: the new stop byte must differ from the current start byte,
        // so the order in which the two marks are changed matters.
        if (pMark == getStartBinaryMark())
            throw new FTransmissionFormatException("frame start and stop marks must have different values.");
        mStopBinary = pMark;
    }

    public final byte getStopBinaryMark() {
        return mStopBinary;
    }
    
    public final void setDataMode(READ_DATA_MODES pMode) {
        mDataMode = pMode; 
    }
    
    public final READ_DATA_MODES getDataMode() {
        return mDataMode;
    }
    
    public final void setDecoderState(DECODER_STATES pState) {
        mDecoderState = pState; 
    }
    
    public final DECODER_STATES getDecoderState() {
        return mDecoderState;
    }
    
    public final void setSyncState(SYNC_STATES pState) {
        mSyncState = pState; 
    }
    
    /**
     * 
     * @return sync state
     */
    public final SYNC_STATES getSyncState() {
        return mSyncState;
    }
  
}
