/*
 * Base for command decoders that build one transmission object from a framed device message in
 * three stages, which share state through the session's "CONFIG" SessionConfig. decodeHeader gets
 * a fresh transmission from the factory, fills it with key='value' pairs and marks this decoder
 * active. decodeBody runs once per body chunk: it hands the bytes to the data decoder registered
 * for their prefix and appends them as content. decodeEnd validates, reads an optional command id,
 * attaches the session's raw data and sends. Each stage runs inside before and after hooks, and a
 * false hook result ends that stage early.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.IDecoder;
import de.jallefen.net.mina.codec.decoder.data.BinaryMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.DefaultRawDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpggaMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpgsaMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpgsvMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GpiopMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.GprmcMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.IDataDecoder;
import de.jallefen.net.mina.codec.decoder.data.NullDecoder;
import de.jallefen.net.mina.codec.decoder.data.TimeDecoder;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;

public abstract class FAbstractCommandDecoder<T extends FCommandTransmission> implements ICommandDecoder {

	/**
	 * Registers the codecs shared by every command decoder; subclass constructors call super() and
	 * then add their own prefixes. Bodies starting with "success" or "error" go to NullDecoder, so
	 * decodeBody still stores them as content but decodes nothing and logs no missing-key warning.
	 */
	public FAbstractCommandDecoder () {
		super();
		this.mStringParser = new StringParser();
		this.mRegistry = new CodecRegistry();

		this.registerCodec("!", new BinaryMessageDecoder());

		this.registerCodec("gnrmc,", new GprmcMessageDecoder(false));
		this.registerCodec("gprmc,", new GprmcMessageDecoder(false));
		this.registerCodec("gpgga,", new GpggaMessageDecoder(false));
		this.registerCodec("gpgsa,", new GpgsaMessageDecoder(false));
		this.registerCodec("gpgsv,", new GpgsvMessageDecoder(false));
		this.registerCodec("gpiop,", new GpiopMessageDecoder(false));

		this.registerCodec("success", new NullDecoder());
		this.registerCodec("error", new NullDecoder());
		this.registerCodec("time is ", new TimeDecoder());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean requiresDeviceSession () {
		return true;
	}

	/**
	 * The factory must be set through setTransmissionFactory first; decodeHeader throws
	 * DecoderStateException if this returns null.
	 */
	protected T createTransmission () {
		return mTransmissionFactory.getObject();
	}

	/**
	 * Returns the transmission that decodeHeader stored in the config. It returns null when there
	 * is no config, or when no transmission is held (before a header, or after send cleared it).
	 */
	@SuppressWarnings("unchecked")
	protected final T getTransmission (SessionConfig pConfig) {

		if (pConfig == null)
			return null;

		FCommandTransmission tTransmission = pConfig.getTransmission();

		if (tTransmission != null)
			return (T) tTransmission;

		return null;
	}

	public final void registerCodec (String pKey, IDecoder pData) throws NullPointerException, IllegalArgumentException {
		mRegistry.register(pKey, pData);
	}

	public final IDecoder getCodec (IoBuffer pBuffer) {
		return mRegistry.get(pBuffer);
	}

	protected boolean beforeDecodeHeader (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	protected boolean afterDecodeHeader (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean decodeHeader (IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut)
			throws FException {

		// read incoming IoBuffer to byte array
		byte[] tData = new byte[pIn.remaining()];
		// Consumes everything left in the buffer; the hooks get this copy, not the buffer.
		pIn.get(tData);

		// A false before-hook returns before a transmission is created, so the session state stays
		// as it was.
		if (beforeDecodeHeader(pSession, tData, pOut) == false)
			return false;

		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		// Asked of the factory on every header; any transmission the config still holds is
		// replaced at setTransmission below.
		T tTransmission = createTransmission();

		if (tTransmission == null)
			throw new DecoderStateException("No transmission object available on current decoder.");

		// add a timestamp-marker to the transmission
		// => informs the session when the transmission was created
		tTransmission.setTransmissionTimestamp(System.currentTimeMillis());

		// use the session id as IMEI of the transmission
		if (tConfig.getSessionId() != null)
			tTransmission.setImei(tConfig.getSessionId());

		String tHeader = null;

		try {
			tHeader = new String(tData, "UTF-8");
		}
		catch (UnsupportedEncodingException tException) {
			mLogger.error("failed to convert incoming data to UTF-8", tException);
			tHeader = new String(tData);
		}

		Matcher tMatcher = sKeyValuePattern.matcher(tHeader);

		// search for <key='value'> 0-n times and add the parts to the transmission-object
		while (tMatcher.find()) {

			// Splitting with limit 2 keeps any '=' inside the value. text='VIN=29.026,
			// VAKKU=4.161' gives key "text" and value "'VIN=29.026, VAKKU=4.161'", whose outer
			// quotes are then cut. Because \w* may match nothing, a bare ='x' yields an empty key.
			String[] tPair = tMatcher.group() // sKeyValuePattern: \w*='[^']*' = <key>='<value(s)>'
			.split("=", 2); // split into key and value

			String tKey = tPair[0];
			// The pattern guarantees a quote at both ends, so the substring stays in range; only
			// the value is trimmed.
			String tValue = tPair[1].substring(1, tPair[1].length() - 1); // omit the quotes

			tTransmission.addValue(tKey, tValue.trim());
		}

		// decodeBody and decodeEnd depend on this stored transmission, and decodeEnd refuses to
		// finish while no decoder is active.
		tConfig.setTransmission(tTransmission);
		tConfig.setActiveDecoder(this);

		return afterDecodeHeader(pSession, tData, pOut);
	}

	protected boolean beforeDecodeBody (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	protected boolean afterDecodeBody (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean decodeBody (IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut)
			throws FException {

		// keep current position
		int tPos = pIn.position();

		// look up the data decoder matching the buffer content
		IDataDecoder tDataDecoder = (IDataDecoder) getCodec(pIn);

		// read incoming IoBuffer to byte array
		byte[] tData = new byte[pIn.remaining()];
		// The prefix lookup above ran on the buffer before this read. These copied bytes go to the
		// hooks and the data decoder.
		pIn.get(tData);

		if (beforeDecodeBody(pSession, tData, pOut) == false)
			return false;

		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		T tTransmission = getTransmission(tConfig);

		if (tTransmission == null)
			throw new DecoderStateException("No transmission object available on current session.");

		if (tDataDecoder != null) {

			String tKey = tDataDecoder.getKey();

			// Exceptions from the data decoder are logged and swallowed, so the body is still
			// stored as content and afterDecodeBody still runs. A null key draws a warning only
			// for decoders other than NullDecoder.
			try {

				if (tKey == null) {
					if (tDataDecoder.getClass() != NullDecoder.class)
						mLogger.warn("[{}] Given data decoder has no key: {}", tConfig.getSessionId(), tDataDecoder);
				}
				else {
					if (tKey.length() == 0)
						mLogger.warn("[{}] Given data decoder has an empty key: {}",
								tConfig.getSessionId(), tDataDecoder);
				}

				tDataDecoder.decode(pSession, tData);
			}
			catch (Exception tException) {
				mLogger.error("[{}] Exception occured", tConfig.getSessionId(), tException);
			}
		}
		else {
			// No registered prefix matched, so the bytes are logged as hex and passed to the
			// default raw decoder.
			mLogger.warn("[{}] Unknown inner data: [{}]", tConfig.getSessionId(), FBytes.bytesToHex(tData));
			mRawDecoder.decode(pSession, tData);
		}

		// reset the previous position
		pIn.position(tPos);

		// get the remaining decoded data
		byte[] tRawData = new byte[pIn.remaining()];
		// Reading again from the saved position stores the body from its start, wherever the
		// lookup and first read left the buffer. The string form below uses the platform default
		// charset, not UTF-8 as the header does.
		pIn.get(tRawData);

		// add data to temporary store for later usage
		tTransmission.addRawContentData(tRawData);
		tTransmission.addContentData(new String(tRawData));

		return afterDecodeBody(pSession, tData, pOut);
	}

	protected boolean beforeDecodeEnd (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	protected boolean afterDecodeEnd (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut)
			throws FException {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean decodeEnd (IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut) throws FException {

		if (beforeDecodeEnd(pSession, pIn, pOut) == false)
			return false;

		// extract already present transmission object from session
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		T tTransmission = getTransmission(tConfig);

		// check whether or not a 'start' frame was referred before
		if (tConfig.getActiveDecoder() == null)
			throw new DecoderStateException("An <end> frame can't occur without <start> frame! Data will be ignored.");

		if (tTransmission == null)
			throw new DecoderStateException("No transmission object available on current session.");

		// mark the transmission as valid for further processing
		tTransmission.setValid(true);

		// retrieve the command id from body
		if (pIn.length > 1) {

			// For ":42>" the scan stops at the '>' at index 3, so bytes 1 to 3 go to
			// FNumberConverter.getLong. For ":>" it stops at 1 and no id is set. A first byte
			// other than ':' sets id 0.
			int tCmdIDIdx = 1; // command id index
			int tEndMsgIdx; // index for the end message

			// search for the end of the message
			for (tEndMsgIdx = tCmdIDIdx; tEndMsgIdx < pIn.length; tEndMsgIdx++) {
				if (pIn[tEndMsgIdx] == '>')
					break;
			}

			// try to assign command id
			if (tEndMsgIdx > tCmdIDIdx) {
				try {
					tTransmission.setCommandId(pIn[0] == ':' ? FNumberConverter.getLong(pIn, tCmdIDIdx, tEndMsgIdx) : 0L);
				}
				catch (Exception tException) {
					mLogger.error("[{}] Exception occured", tConfig.getSessionId(), tException);
					// A command id that fails to parse marks the transmission invalid again, but
					// the transmission is still sent below.
					tTransmission.setValid(false);
				}
			}
		}

		// delete current active data decoder
		tConfig.setActiveDecoder(null);

		// fetch raw data from session attributes
		tTransmission.setRawData((List) pSession.getAttribute(RAWDATA, new ArrayList()));

		// The active decoder is already cleared and the raw data attached here; when nothing was
		// collected, the default yields an empty list. A false after-hook leaves the transmission
		// in the config, unsent.
		if (afterDecodeEnd(pSession, pIn, pOut) == false)
			return false;

		// write the received transmission to next
		return sendMessage(pSession, pOut);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean flushMessage (IoSession pSession, ProtocolDecoderOutput pOut) throws FException {
		mLogger.debug("Flush current message.");
		// Sends the transmission flagged as partially decoded; decodeEnd goes through sendMessage,
		// which sends it without that flag.
		return send(pSession, true, pOut);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean sendMessage (IoSession pSession, ProtocolDecoderOutput pOut) throws FException {
		return send(pSession, false, pOut);
	}

	protected boolean send (IoSession pSession, boolean pPartiallyDecoded, ProtocolDecoderOutput pOut)
			throws FException {

		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		T tTransmission = getTransmission(tConfig);

		if (tTransmission == null)
			throw new DecoderStateException("No transmission object available on current session.");

		mLogger.debug("[{}] send current message of type {}",
				tConfig.getSessionId(), tTransmission.getClass().getSimpleName());

		// put the received transmission on the decoder output
		tTransmission.setPartiallyDecoded(pPartiallyDecoded);
		// After the write, the config's transmission and the RAWDATA list are replaced. The next
		// header therefore starts from empty state, and later body chunks can't reach the sent
		// object. Only then does afterSend run.
		pOut.write(tTransmission);

		// reset transmission object
		tConfig.setTransmission(null);

		// reset temporary data store
		pSession.setAttribute(RAWDATA, new ArrayList<String>());

		afterSend(pSession);

		return true;
	}

	/**
	 * Hook method after the active {@link FCommandTransmission} was sent.
	 * 
	 * @param pSession
	 *          The session where the transmission was processed.
	 */
	protected void afterSend (IoSession pSession) {
	}

	/**
	 * Must be set before the first decodeHeader, which asks this factory for a new transmission on
	 * every header.
	 */
	public final void setTransmissionFactory (ObjectFactory<T> pTransmissionFactory) {
		mTransmissionFactory = pTransmissionFactory;
	}

	private ObjectFactory<T> mTransmissionFactory;

	/**
	 * Built from getClass(), so messages are logged under the concrete subclass's name.
	 */
	protected Logger mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Regex <code>\w*='[^']*'</code> for splitting header values.
	 */
	private static Pattern sKeyValuePattern = Pattern.compile("\\w*='[^']*'");

	private CodecRegistry mRegistry;
	protected StringParser mStringParser = null;

	private final DefaultRawDecoder mRawDecoder = new DefaultRawDecoder();

	/**
	 * Session attribute key for the raw data list: decodeEnd attaches it to the transmission, and
	 * send replaces it with an empty list.
	 */
	public static final String RAWDATA = "rawdata";

	/**
	 * Runs the same pattern over a sample header but splits on every '=' and joins the pieces
	 * again, printing "text - VIN=29.026, VAKKU=4.161,  V0=4.498".
	 */
	public static void main (String[] args) {

		String tText = "<sfal.event.alarm text='VIN=29.026, VAKKU=4.161,  V0=4.498'";

		Matcher tMatcher = sKeyValuePattern.matcher(tText);

		// search for <key='value'> 0-n times and print the parts
		while (tMatcher.find()) {

			String[] tPair = tMatcher.group() // sKeyValuePattern: \w*='[^']*' = <key>='<value(s)>'
			.split("="); // split into key and value

			String tKey = tPair[0];
			String tValue = null;

			// the value itself contains the separator =
			if (tPair.length > 2) {

				StringBuilder tValueBuilder = new StringBuilder();

				for (int i = 1; i < tPair.length; i++) {

					if (i == 1) {
						tValueBuilder.append(tPair[i].substring(1));
						tValueBuilder.append("=");
					}
					else if (i == tPair.length - 1)
						tValueBuilder.append(tPair[i].substring(0, tPair[i].length() - 1));
					else {
						tValueBuilder.append(tPair[i]);
						tValueBuilder.append("=");
					}
				}

				tValue = tValueBuilder.toString();
			}
			else
				tValue = tPair[1].substring(1, tPair[1].length() - 1); // omit the quotes

			System.out.println(tKey + " - " + tValue);
		}
	}
}
