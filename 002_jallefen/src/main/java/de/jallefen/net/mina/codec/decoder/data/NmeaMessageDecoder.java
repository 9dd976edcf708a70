package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.util.FStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * NmeaMessageDecoder splits NMEA messages into their comma separated fields and
 * passes them to the concrete decoder.
 */
public abstract class NmeaMessageDecoder implements IDataDecoder {

	private boolean mParseHeader = true;

	protected NmeaMessageDecoder(boolean pContainsHeader) {

		mParseHeader = pContainsHeader;
	}

	protected abstract void doDecode(FCommandTransmission pTransmission, List<byte[]> pData)
			throws FInvalidFormatException;

	@Override
	public final void decode(IoSession pSession, byte[] pData) throws FException {

		// The session must carry a SessionConfig under "CONFIG"; otherwise this cast or the next
		// call fails.
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");

		FCommandTransmission tTransmission = tConfig.getTransmission();

		if (tTransmission == null) {
			throw new DecoderStateException("No transmission object available on current session.");
		}

		// Checksums are not verified on this path, but a trailing checksum is still cut off by
		// parse.
		doDecode(tTransmission, parse(pData, isParseHeader(), false));
	}

	/**
	 * Parse message for validation and creating a list of byte[].
	 * 
	 * @param aMessage
	 *            the extracted message, optionally containing {@code $} as first
	 *            character and a checksum at the end.
	 * @param aParseHeader
	 *            whether the message starts with {@code $}.
	 * @param pValidate
	 *            whether to validate the checksum.
	 * @return data entries of the message.
	 * @throws FInvalidFormatException
	 */
	private final List<byte[]> parse(byte[] aMessage, boolean aParseHeader, boolean pValidate)
			throws FInvalidFormatException {

		// NMEA message might look like:
		// $BSVDR,01,10.93,E,3D,9999.99,0.06,M*7B
		int tLength = aMessage.length;
		int tStart = 0;

		// Checked first so that aMessage[0] below is never read on an empty array.
		if (tLength == 0) {
			throw new FInvalidFormatException("empty data");
		}

		if (aParseHeader) {
			if (aMessage[0] != 0x24) {
				throw new FInvalidFormatException("invalid header");
			}

			tStart = 1;
		}

		// Only the fixed three-byte form at the very end counts as a checksum. Without it every
		// byte up to the end is treated as field data.
		boolean tChecksumFound = (tLength >= 3 && aMessage[tLength - 3] == 0x2A);

		if (pValidate) {

			// With a header, at least one byte must precede the three checksum bytes.
			if (tLength < 3 + tStart) {
				throw new FInvalidFormatException("invalid length");
			}

			if (!tChecksumFound) {

				throw new FInvalidFormatException("checksum not found");
			}

			String tMsgChecksum = new String(new char[] { ((char) aMessage[tLength - 2]),
					((char) aMessage[tLength - 1]) });

			// The XOR runs from the first byte after the header up to the checksum marker and is
			// compared as two characters.
			if (!tMsgChecksum.equals(FStringUtils.xorChars(aMessage, tStart, aMessage.length - 3))) {
				throw new FInvalidFormatException("invalid data");
			}
		}

		byte[] tEntry;

		if (tChecksumFound) {
			tLength -= 3;
		}

		List<byte[]> tBytes = new ArrayList<byte[]>();

		// Each separator closes one field. Adjacent separators yield zero-length entries, so field
		// positions stay fixed.
		for (int i = tStart; i < tLength; i++) {

			if (aMessage[i] == 0x2C) {

				tEntry = new byte[i - tStart];
				System.arraycopy(aMessage, tStart, tEntry, 0, i - tStart);
				tBytes.add(tEntry);

				tStart = i + 1;
			}
		}

		// The bytes after the last separator always form one more field, so n separators give n +
		// 1 entries. For "$A,,B" that is "A", "" and "B".
		tEntry = new byte[tLength - tStart];
		System.arraycopy(aMessage, tStart, tEntry, 0, tLength - tStart);
		tBytes.add(tEntry);

		return tBytes;
	}

	public boolean isParseHeader() {
		return mParseHeader;
	}

}
