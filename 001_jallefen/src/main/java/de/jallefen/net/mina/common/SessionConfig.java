/*
 * Holds the mutable per-connection state of a device session, stored on the MINA session under the
 * CONFIG key and read by codecs such as the encoder. It keeps the session id, the encryption mode
 * and a lazily built encryption provider. It also holds named proxy sessions that are closed
 * together when the device session ends, along with the current history record, transmission and
 * active command decoder. The remaining fields are framing settings used during decoding: data
 * mode, decoder and sync state, and start and stop marks for text and binary frames.
 */
package de.jallefen.net.mina.common;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.server.encryption.EEncryptionMode;
import de.jallefen.module.deviceserver.server.encryption.key.FSessionKeyFactory;
import de.jallefen.module.deviceserver.server.encryption.key.ISessionKey;
import de.jallefen.module.deviceserver.server.encryption.provider.FEncryptionProviderFactory;
import de.jallefen.module.deviceserver.server.encryption.provider.IEncryptionProvider;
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
	private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	public static final String CONFIG = "CONFIG";
	public static int MAX_TEXT_LENGTH = 1000;

	/**
	 * Data modes for incoming frames; each carries a flag saying whether the first character is
	 * checked, and file transfer is the only mode with it off.
	 */
	public enum READ_DATA_MODES {
		DATA_FILETRANSFER(false),
		DATA_HISTORY(true),
		DATA_CAMERA(true),
		DATA_TEXT(true);

		private final boolean mCheckFirstChar;

		READ_DATA_MODES(final boolean pCheckFirstChar) {
			this.mCheckFirstChar = pCheckFirstChar;
		}

		public boolean checkFirstChar() {
			return this.mCheckFirstChar;
		}
	}

	public enum DECODER_STATES {
		SEARCH_START,
		SEARCH_CODE,
		SEARCH_END,
		IDLE,
		START_FRAME,
		DATA_FRAME,
		END_FRAME
	}
	public enum SYNC_STATES {
		SYNC_IDLE,
		SYNC_START,
		SYNC_STOP,
		SYNC_RUNNING
	}
	private Long mSessionId = null;

	private boolean mInitialEncryptionCheck;
	private EEncryptionMode mEncryptionMode = EEncryptionMode.NONE;
	private IEncryptionProvider mEncryptionProvider;

	/**
	 * Proxy sessions are keyed by name; the LinkedHashMap keeps insertion order, so they are
	 * closed in the order they were added.
	 */
	private Map<String, IoSession> mProxySessions;

	private HistoryRecord mHistoryRecord = null;

	private FCommandTransmission mTransmission = null;

	private ICommandDecoder mActiveDecoder = null;

	/**
	 * Framing defaults: text frames start with "$" and end with CR LF, "!" is a separate start
	 * mark, and binary frames use 0xBA and 0xEA, which as signed bytes are -70 and -22.
	 */
	READ_DATA_MODES			mDataMode			= READ_DATA_MODES.DATA_TEXT;
	DECODER_STATES			mDecoderState		= DECODER_STATES.SEARCH_START;
	SYNC_STATES				mSyncState			= SYNC_STATES.SYNC_IDLE;
	Pattern				mStartText			= new Pattern("$");
	Pattern				mStopText			= new Pattern("\r\n");
	Pattern				mStartTextBinary	= new Pattern("!");
	byte				mStartBinary		= (byte) Integer.parseInt("BA",16);
	byte				mStopBinary			= (byte) Integer.parseInt("EA",16);

	public SessionConfig() {
		this.mProxySessions = new LinkedHashMap<String, IoSession>();
	}

	public final void onSessionClose() {
		// close(false) lets each proxy session flush its pending writes before closing; the
		// entries stay in the map.
		for (final IoSession tProxySession : this.getProxySessions()) {
			tProxySession.close(false);
		}
	}


	public final void setSessionId(final Long pId) {
		this.mSessionId = pId;
	}

	public final Long getSessionId() {
		return this.mSessionId;
	}
	/**
	 * @return the initialEncryptionCheck
	 */
	public boolean isInitialEncryptionCheck() {
		return this.mInitialEncryptionCheck;
	}

	/**
	 * @param pInitialEncryptionCheck the initialEncryptionCheck to set
	 */
	public void setInitialEncryptionCheck(final boolean pInitialEncryptionCheck) {
		this.mInitialEncryptionCheck = pInitialEncryptionCheck;
	}

	/**
	 * @return true, if the session encryption is enabled
	 */
	public boolean isEncrypted() {
		return (this.mEncryptionMode != null) && (this.mEncryptionMode != EEncryptionMode.NONE);
	}

	public void setEncryptionMode(final EEncryptionMode pEncryptionMode) {
		this.mEncryptionMode = pEncryptionMode;
	}

	/**
	 * The string form applies only while no encryption is active, so once a mode other than NONE
	 * is set it sticks. The enum overload overwrites unconditionally, and a null mode counts as
	 * unencrypted in isEncrypted.
	 */
	public void setEncryptionMode(final String pEncryptionMode) {
		if (!this.isEncrypted()) {
			this.mEncryptionMode = EEncryptionMode.create(pEncryptionMode);
		}
	}

	/**
	 * @return the encryptionProvider
	 */
	public IEncryptionProvider getEncryptionProvider() {
		// The provider is built on first use with double-checked locking on this. The device found
		// by session id supplies its in key for decryption and its out key for encryption. If the
		// session id is unset, the device is unknown, or creation throws (which is logged), null
		// is returned and the next call tries again.
		if (this.mEncryptionProvider == null) {
			synchronized (this) {
				if (this.mEncryptionProvider == null) {
					try {
						if (this.mSessionId != null) {
							final IDevice tDevice = FDeviceManager.getInstance().getDevice(this.mSessionId.longValue());
							if (tDevice != null) {
								final ISessionKey tDecryptionKey = FSessionKeyFactory.createSessionKeyFromBase64(
										this.mEncryptionMode,
										tDevice.getInSecurityKey());
								final ISessionKey tEncryptionKey = FSessionKeyFactory.createSessionKeyFromBase64(
										this.mEncryptionMode,
										tDevice.getOutSecurityKey());
								this.mEncryptionProvider = FEncryptionProviderFactory.createEncryptionProvider(
										this.mEncryptionMode,
										tDecryptionKey,
										tEncryptionKey);
							}
						}
					} catch (final Exception tException) {
						this.mLogger.error("Failed to create encryption provider.", tException);
					}
				}
			}
		}

		return this.mEncryptionProvider;
	}

	/**
	 * @param pEncryptionProvider the encryptionProvider to set
	 */
	public void setEncryptionProvider(final IEncryptionProvider pEncryptionProvider) {
		this.mEncryptionProvider = pEncryptionProvider;
	}

	public final Collection<IoSession> getProxySessions() {
		return this.mProxySessions.values();
	}

	public final IoSession getProxySession(final String pName) {
		return this.mProxySessions.get(pName);
	}

	public final void addProxySession(final String pName, final IoSession pSession) throws FException {
		// Names must be non-empty and sessions non-null; both are checked before the map is
		// locked.
		if ((pName == null) || (pName.isEmpty())) {
			throw new FException("You must specify a name for a proxy connector session.");
		}

		if (pSession == null) {
			throw new FException("The proxy connector session must not be null.");
		}

		// The duplicate check and the put happen under the map's lock, so two callers cannot both
		// register the same name.
		synchronized (this.mProxySessions) {
			if (this.mProxySessions.containsKey(pName)) {
				throw new FException("A proxy connector session with the given name already exists.");
			}

			this.mProxySessions.put(pName, pSession);

			this.mLogger.debug("added proxy connector session with name [{}]", pName);
		}
	}

	public final void removeProxySession(final String pName) {
		// Null or empty names are silently ignored here, whereas addProxySession rejects them.
		if ((pName == null) || (pName.isEmpty())) {
			return;
		}

		this.mProxySessions.remove(pName);
	}

	/**
	 * This replaces the whole map, including the instance that addProxySession locks on.
	 */
	public final void setProxySessions(final Map<String, IoSession> pProxySessions) {
		this.mProxySessions = pProxySessions;
	}

	public final void setHistoryRecord(final HistoryRecord pRecord) {
		this.mHistoryRecord = pRecord;
	}

	public final HistoryRecord getHistoryRecord() {
		return this.mHistoryRecord;
	}

	public FCommandTransmission getTransmission() {
		return this.mTransmission;
	}

	public final void setTransmission(final FCommandTransmission pTransmission) {
		this.mTransmission = pTransmission;
	}

	public final void setActiveDecoder(final ICommandDecoder pDecoder) {
		this.mActiveDecoder = pDecoder;
	}

	public final ICommandDecoder getActiveDecoder() {
		return this.mActiveDecoder;
	}

	public final void setStartTextMark (final String pMark) throws FTransmissionFormatException  {
		// A null text mark is rejected before any comparison is made.
		if (pMark == null) {
			throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
		}

		if (pMark.equals(this.getStopTextMark())) {
			throw new FTransmissionFormatException("frame start and stop marks must have different values.");
		}

		this.mStartText = new Pattern(pMark);
	}

	public final Pattern getStartTextMark() {
		return this.mStartText;
	}

	public Pattern getStartTextBinaryMark() {
		return this.mStartTextBinary;
	}

	public final void setStopTextMark (final String pMark) throws FTransmissionFormatException  {
		if (pMark == null) {
			throw new FTransmissionFormatException("null isn't a valid value for frame marks.");
		}

		if (pMark.equals(this.getStartTextMark())) {
			throw new FTransmissionFormatException("frame start and stop marks must have different values.");
		}

		this.mStopText = new Pattern(pMark);
	}

	public final Pattern getStopTextMark() {
		return this.mStopText;
	}

	public final void setStartBinaryMark(final byte pMark) throws FTransmissionFormatException {
		// Example: with the default stop mark 0xEA, setStartBinaryMark((byte) 0xEA) throws, while
		// 0xBB is accepted.
		if (pMark == this.getStopBinaryMark()) {
			throw new FTransmissionFormatException("frame start and stop marks must have different values.");
		}

		this.mStartBinary = pMark;
	}

	public final byte getStartBinaryMark() {
		return this.mStartBinary;
	}

	public final void setStopBinaryMark(final byte pMark) throws FTransmissionFormatException {
		if (pMark == this.getStartBinaryMark()) {
			throw new FTransmissionFormatException("frame start and stop marks must have different values.");
		}

		this.mStopBinary = pMark;
	}

	public final byte getStopBinaryMark() {
		return this.mStopBinary;
	}

	public final void setDataMode(final READ_DATA_MODES pMode) {
		this.mDataMode = pMode;
	}

	public final READ_DATA_MODES getDataMode() {
		return this.mDataMode;
	}

	/**
	 * Decoder and sync states are plain fields with no transition checks, so callers decide the
	 * order of states.
	 */
	public final void setDecoderState(final DECODER_STATES pState) {
		this.mDecoderState = pState;
	}

	public final DECODER_STATES getDecoderState() {
		return this.mDecoderState;
	}

	public final void setSyncState(final SYNC_STATES pState) {
		this.mSyncState = pState;
	}

	public final SYNC_STATES getSyncState() {
		return this.mSyncState;
	}
}
