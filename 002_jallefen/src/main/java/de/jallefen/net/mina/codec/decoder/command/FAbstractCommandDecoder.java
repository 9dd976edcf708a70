package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.IDecoder;
import de.jallefen.net.mina.codec.decoder.data.BinaryMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpggaMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpgsaMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpgsvMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpiopMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GprmcMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.IDataDecoder;
import de.jallefen.net.mina.codec.decoder.data.NullDecoder;
import de.jallefen.net.mina.codec.decoder.util.CodecRegistry;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.FNumberConverter;
import de.jallefen.net.mina.util.StringParser;
import de.jallefen.util.FBytes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.springframework.beans.factory.ObjectFactory;

/**
 * Abstract stage one decoder.
 *
 */
public abstract class FAbstractCommandDecoder<T extends FCommandTransmission> implements ICommandDecoder {

    /**
     * Identifier for the raw data mina attribute.
     */
    public static final String RAWDATA = "rawdata";

    /**
     * Logger.
     */
    protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * Factory to create a new transmission.
     */
    private ObjectFactory<T> mTransmissionFactory;

    /**
     * Pattern to decode the incoming data.
     */
    private static Pattern sKeyValuePattern = Pattern.compile("\\w*='[^']*'");

    /**
     * Registry for mapping a ByteBuffer to a second stage (data) decoder.
     */
    private CodecRegistry mRegistry;

    /**
     * @see StringParser
     */
    protected StringParser mStringParser = null;

    /**
     * Creates a new FAbstractCommandDecoder instance.
     */
    public FAbstractCommandDecoder() {
        // Every subclass starts with these second stage decoders. A subclass can replace one by
        // registering the same key again, because a duplicate key overwrites the earlier codec.
        super();
        mStringParser = new StringParser();
        mRegistry = new CodecRegistry();
        this.registerCodec("!", new BinaryMessageDecoder());
        this.registerCodec("gprmc,", new GprmcMessageDecoder(false));
        this.registerCodec("gpgga,", new GpggaMessageDecoder(false));
        this.registerCodec("gpgsa,", new GpgsaMessageDecoder(false));
        this.registerCodec("gpgsv,", new GpgsvMessageDecoder(false));
        this.registerCodec("gpiop,", new GpiopMessageDecoder(false));
        this.registerCodec("success", new NullDecoder());
        this.registerCodec("error", new NullDecoder());
    }

    /**
     * Creates a new transmission object.
     *
     * @return The newly created transmission object
     */
    @SuppressWarnings("unchecked")
    protected T createTransmission() {
        // The factory must be set through setTransmissionFactory before the first header arrives,
        // otherwise this call fails with a NullPointerException.
        return (T) mTransmissionFactory.getObject();
    }

    /**
     * Tries to get the transmission stored in given config object.
     *
     * @param pConfig The config to get the transmission from
     * @return The transmission of given config, null on error
     */
    @SuppressWarnings("unchecked")
    protected final T getTransmission(final SessionConfig pConfig) {
        // A missing config gives null, like a missing transmission, so callers raise a
        // DecoderStateException in both cases.
        if (pConfig == null) {
            return null;
        }

        FCommandTransmission tTransmission = pConfig.getTransmission();
        if (tTransmission != null) {
            // The cast is not checked here. A transmission of another type fails with a
            // ClassCastException only where a subclass assigns the result to its concrete type.
            return (T) tTransmission;
        }

        return null;
    }

    /**
     * Registers a given codec for given key where key must represent some data inside the buffer. If key is already in
     * use, the new codec will replace the old one.
     *
     * @param pKey The key to assign the given codec to
     * @param pData The codec to assign to the given key
     * @throws NullPointerException When parameters are null
     * @throws IllegalArgumentException When the key (length) is invalid
     */
    public final void registerCodec(final String pKey, final IDecoder pData) throws NullPointerException,
            IllegalArgumentException {
        // A duplicate key replaces the earlier codec.
        mRegistry.register(pKey, pData);
    }

    /**
     * Returns the codec assigned to the highest available key inside the given buffer. When no codec matched the key,
     * the last codec with empty key (should be a default codec) will be returned. When no default codec exists, "null"
     * will be returned.
     *
     * @param pBuffer The buffer to scan (relative from current position)
     * @return Codec for highest matching key, default codec on none matched or null if no default codec was provided
     */
    public final IDecoder getCodec(final IoBuffer pBuffer) {
        // Returns null when no key matches and no default codec with an empty key was registered.
        return mRegistry.get(pBuffer);
    }

    /**
     * Called directly before decoding frame header.
     *
     * @param pSession The current mina session
     * @param pIn The incoming data bytes
     * @param pOut The decoder output object
     * @return True to proceed with regular message handling, false to cancel (eg. {@link #decodeEnd(IoSession, byte[],
     *         ProtocolDecoderOutput)} was called from here)
     * @throws FException On error
     */
    protected boolean beforeDecodeHeader(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        return true;
    }

    /**
     * Called right after the frame header is decoded.
     *
     * @param pSession The current mina session
     * @param pIn The incoming data bytes
     * @param pOut The decoder output object
     * @return The result returned by the header decoding
     * @throws FException On error
     */
    protected boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        return true;
    }

    /**
     * Decodes frame header. The {@link #afterDecodeHeader(IoSession, byte[], ProtocolDecoderOutput)} will be called
     * right after the header was decoded.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pIn The incoming data buffer
     * @param pOut The output for the decoded data
     * @return True to proceed with regular message handling, false to cancel and wait for more data
     * @throws FException On error
     * @throws DecoderStateException on invalid decoder state
     */
    @Override
    public final boolean decodeHeader(final IoSession pSession, final IoBuffer pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        // The whole remaining buffer is consumed, so its position ends at the limit.
        final byte[] tData = new byte[pIn.remaining()];
        pIn.get(tData);

        // Returning false stops here, before a transmission is created and before the session
        // config is changed.
        if (!beforeDecodeHeader(pSession, tData, pOut)) {
            return false;
        }

        // The CONFIG session attribute must be set before decoding, since it is used below without
        // a null check.
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final T tTransmission = this.createTransmission();

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        tTransmission.setTransmissionTimestamp(System.currentTimeMillis());
        if (tConfig.getSessionId() != null) {
            tTransmission.setImei(tConfig.getSessionId());
        }
        // Interpret the incoming data as UTF-8; if that fails, the platform default charset is used
        String tHeader;
        try {
            tHeader = new String(tData, "UTF-8");
        } catch (UnsupportedEncodingException tException) {
            mLogger.error("failed to convert incoming data to UTF-8", tException);
            tHeader = new String(tData);
        }
        // Each match is a key of word characters followed by a single quoted value without inner
        // quotes. For "id='12' name=' ab '" this adds id to "12" and name to "ab". Text outside
        // such pairs is ignored, and the key may be empty.
        final Matcher tMatcher = sKeyValuePattern.matcher(tHeader);

        while (tMatcher.find()) {
            // The limit of 2 keeps any '=' inside the value, so "a='b=c'" splits into "a" and
            // "'b=c'".
            final String[] tPair = tMatcher.group().split("=", 2);
            final String tKey = tPair[0];
            // The pattern guarantees a quote at both ends, so the value has at least two
            // characters and stripping them is always possible.
            final String tValue = tPair[1].substring(1, tPair[1].length() - 1);
            tTransmission.addValue(tKey, tValue.trim());
        }

        // Storing the active decoder marks an open frame; decodeEnd and FCommandEndDecoder refuse
        // an end frame without it.
        tConfig.setTransmission(tTransmission);
        tConfig.setActiveDecoder(this);

        // The transmission is stored first, so subclasses can fetch it through getTransmission.
        return this.afterDecodeHeader(pSession, tData, pOut);
    }

    /**
     * Called directly before decoding frame body.
     *
     * @param pSession The current mina session
     * @param pIn The incoming data bytes
     * @param pOut The decoder output object
     * @return True to proceed with regular message handling, false to cancel (eg. {@link #decodeEnd(IoSession, byte[],
     *         ProtocolDecoderOutput)} was called from here)
     * @throws FException On error
     */
    protected boolean beforeDecodeBody(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        return true;
    }

    /**
     * Called right after the frame body is decoded.
     *
     * @param pSession The current mina session
     * @param pIn The incoming data bytes
     * @param pOut The decoder output object
     * @return The result returned by the body decoding
     * @throws FException On error
     */
    protected boolean afterDecodeBody(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        return true;
    }

    /**
     * Decodes frame body. The {@link #afterDecodeBody(IoSession, byte[], ProtocolDecoderOutput)} will be called right
     * after the body was decoded.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pIn The incoming data buffer
     * @param pOut The output for the decoded data
     * @return True to proceed with regular message handling, false to cancel and wait for more data
     * @throws FException On error
     * @throws DecoderStateException on invalid decoder state
     */
    @Override
    public final boolean decodeBody(final IoSession pSession, final IoBuffer pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        // The start position is kept so the raw body can be read again after the data decoder ran.
        final int tPos = pIn.position();

        // The lookup must happen before the bytes are consumed, because the registry scans from
        // the current position. Every codec returned here must be an IDataDecoder, or the cast
        // fails.
        final IDataDecoder tDataDecoder = (IDataDecoder) this.getCodec(pIn);

        final byte[] tData = new byte[pIn.remaining()];
        pIn.get(tData);

        if (!beforeDecodeBody(pSession, tData, pOut)) {
            return false;
        }

        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final T tTransmission = getTransmission(tConfig);

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // Exceptions from the data decoder are only logged. The raw body is still added to the
        // transmission.
        if (tDataDecoder != null) {
            final String tKey = tDataDecoder.getKey();

            try {
                if (tKey == null) {
                    // A missing key is only expected from NullDecoder; any other decoder without a
                    // key is logged.
                    if (tDataDecoder.getClass() != NullDecoder.class) {
                        mLogger.warn("[{}] Given data decoder has no key: {}", tConfig.getSessionId(), tDataDecoder);
                    }
                } else if (tKey.length() == 0) {
                    mLogger.warn("[{}] Given data decoder has an empty key: {}", tConfig.getSessionId(), tDataDecoder);
                }
                tDataDecoder.decode(pSession, tData);
            } catch (Exception tException) {
                mLogger.error("[{}] Exception occured: {}", tConfig.getSessionId(), tException.toString());
            }
        } else {
            mLogger.warn("[{}] Unknown inner data: [{}]", tConfig.getSessionId(),
                    FBytes.bytesToHex(tData));
        }

        // Get inner data again sice it was probably changed
        pIn.position(tPos);
        // This rereads from the saved position to the limit. The string below uses the platform
        // default charset, not UTF-8 as the header does.
        final byte[] tRawData = new byte[pIn.remaining()];
        pIn.get(tRawData);

        // Add body to inner content to have a transmission copy on data server
        tTransmission.addContentData(new String(tRawData));

        // The hook gets the copy taken before the data decoder ran, not the reread bytes.
        return this.afterDecodeBody(pSession, tData, pOut);
    }

    /**
     * Decodes frame end.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pIn The incoming data buffer
     * @param pOut The output for the decoded data
     * @return True on success, false otherwise (not possible path)
     * @throws DecoderStateException on invalid decoder state
     * @throws FException On error
     */
    @Override
    public boolean decodeEnd(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final T tTransmission = getTransmission(tConfig);

        // A missing active decoder is reported before a missing transmission.
        if (tConfig.getActiveDecoder() == null) {
            throw new DecoderStateException(
                    "An <end> frame can't occur without <start> frame! Data will be ignored.");
        } else if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // The transmission counts as valid unless parsing the command id below fails.
        tTransmission.setValid(true);


        // The end frame is ':' and digits up to '>'. For ":42>" the range runs from index 1 up to
        // 3 and covers "42". A frame of one byte or less leaves the command id untouched.
        if (pIn.length > 1) {
            int tStart = 1; // skipping leading ':'
            int tStop;
            // The scan stops at the first '>' or at the array end, so a frame without '>' uses all
            // remaining bytes.
            for (tStop = tStart; tStop < pIn.length && pIn[tStop] != '>'; tStop++){}

            // An empty range such as ":>" leaves the command id unset. A first byte other than ':'
            // sets the id to 0.
            if (tStop > tStart) {
                try {
                    tTransmission.setCommandId(pIn[0] == ':' ? FNumberConverter.getLong(pIn, tStart, tStop) : 0);
                } catch (Exception tException) {
                    mLogger.error("[{}] Exception occured: {}", tConfig.getSessionId(), tException.toString());
                    tTransmission.setValid(false);
                }
            }
        }

        // Clearing the active decoder means a second end frame without a new start frame is
        // rejected.
        tConfig.setActiveDecoder(null);

        // Set raw data
        tTransmission.setRawData((List<String>) pSession.getAttribute(RAWDATA, new ArrayList<String>()));


        // The raw data list from the RAWDATA attribute (an empty list if absent) is attached
        // before sending; send then resets that attribute.
        return this.sendMessage(pSession, pOut);
    }

    /**
     * Flush current message, event will remain open for following data frames.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pOut The output for the decoded data
     * @return True on success, false otherwise (not possible path)
     * @throws FException On error
     */
    @Override
    public boolean flushMessage(final IoSession pSession, final ProtocolDecoderOutput pOut) throws FException {
        mLogger.debug("Flush current message.");

        // Marks the transmission as partially decoded before writing it.
        return this.send(pSession, true, pOut);
    }

    /**
     * Sends current message and closes event.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pOut The output for the decoded data
     * @return True on success, false otherwise (not possible path)
     * @throws FException On error
     */
    @Override
    public boolean sendMessage(final IoSession pSession, final ProtocolDecoderOutput pOut) throws FException {
        mLogger.debug("Send current message.");

        return this.send(pSession, false, pOut);
    }

    /**
     * Sends the current transmission to the given {@link ProtocolDecoderOutput}.
     *
     * @param pSession The IoSession that received the decoded data
     * @param pPartiallyDecoded True when the message is flushed while the event remains open, false otherwise
     * @param pOut The output for the decoded data
     * @return True on success, false otherwise (not possible path)
     * @throws FException On error
     */
    protected boolean send(final IoSession pSession, final boolean pPartiallyDecoded,
            final ProtocolDecoderOutput pOut) throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final T tTransmission = getTransmission(tConfig);

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // Flush passes true and sendMessage passes false.
        tTransmission.setPartiallyDecoded(pPartiallyDecoded);

        pOut.write(tTransmission);

        // After writing, the transmission is removed from the config, so body and end frames throw
        // until the next header creates a new one. The active decoder is not cleared here.
        tConfig.setTransmission(null);
        // A new empty list starts the raw data of the next transmission.
        pSession.setAttribute(RAWDATA, new ArrayList<String>());

        // The hook runs after the session state is reset; FDeviceShutdownDecoder closes the
        // session here.
        this.afterSend(pSession);

        return true;
    }

    /**
     * Called directly after send.
     * @param pSession The IoSession that received the decoded data
     */
    protected void afterSend(IoSession pSession) {

    }

    /**
     * Sets the factory to create a new transmission instance.
     *
     * @param pTransmissionFactory The transmission factory
     */
    public final void setTransmissionFactory(final ObjectFactory<T> pTransmissionFactory) {
        mTransmissionFactory = pTransmissionFactory;
    }
}
