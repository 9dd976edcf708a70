/*
 * Base for decoders of NMEA-style sentences. The final decode method fetches the current
 * transmission from the session's SessionConfig, splits the raw bytes into comma-separated fields
 * with parse, and hands the transmission and the field list to the subclass's doDecode. The header
 * flag comes from the constructor, and checksum validation is off unless setValidateChecksum(true)
 * is called before data arrives.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.FInvalidChecksumException;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.util.FStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public abstract class NmeaMessageDecoder implements IDataDecoder {

    protected abstract void doDecode(FCommandTransmission pTr, List<byte[]> pData) throws FInvalidFormatException;

    private boolean mParseHeader = true;


    /**
     * This assignment always replaces the field's default of true, so the subclass alone decides
     * whether a leading '$' is skipped.
     */
    protected NmeaMessageDecoder(boolean pContainsHeader) {
        mParseHeader = pContainsHeader;
    }

    private boolean mValidateChecksum = false;

    @Override
    public final void decode(IoSession pSession, byte[] pData) throws FException {

        SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
        FCommandTransmission tTransmission = tConfig.getTransmission();

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // Decoding stops at the first exception: a missing transmission, a bad checksum or empty
        // data each prevent doDecode from running.
        doDecode(tTransmission, parse(pData, isParseHeader(), mValidateChecksum));
    }

    /**
     * Splits an NMEA message into its comma separated fields, skipping an
     * optional leading '$' and a trailing "*XX" checksum.
     */
    private final List<byte[]> parse(byte[] pData, boolean pContainsHeader, boolean pValidate) throws FInvalidFormatException {

        int tLength = pData.length;
        int tStart = 0;

        if (tLength == 0) {
            throw new FInvalidFormatException("empty data");
        }

        // The '$' is skipped only when the header flag is set; otherwise it stays part of the
        // first field.
        if (pContainsHeader && pData[0] == '$') {
            tStart = 1;
        }

        // The "*XX" suffix is recognised even when validation is off, so it is always trimmed from
        // the last field.
        boolean tChecksumFound = tLength >= 3 && pData[tLength - 3] == '*';

        if (pValidate) {
            // Example: "$*1" has length 3 and tStart 1, so 3 < 4 and it is rejected before any
            // checksum is read.
            if (tLength < 3 + tStart) {
                throw new FInvalidChecksumException("invalid length");
            } else if (!tChecksumFound) {
                throw new FInvalidChecksumException("checksum not found");
            }

            String tMsgChecksum = new String(new char[] { (char) pData[tLength - 2], (char) pData[tLength - 1] });

            // check computed checksum
            if (!tMsgChecksum.equals(FStringUtils.xorChars(pData, tStart, pData.length - 3))) {
                throw new FInvalidChecksumException("invalid checksum");
            }
        }

        if (tChecksumFound) {
            tLength -= 3;
        }

        List<byte[]> tBytes = new ArrayList<>();
        for (int i = tStart; i < tLength; i++) {
            // 0x2C is ','. Example: "$AB,CD*12" gives tStart 1 and tLength 6 after trimming, the
            // comma at index 3 yields "AB", and the last entry below yields "CD".
            if (pData[i] == 0x2C) {
                byte[] tEntry = new byte[i - tStart];
                System.arraycopy(pData, tStart, tEntry, 0, i - tStart);
                tBytes.add(tEntry);
                tStart = i + 1;
            }
        }

        // add last entry
        byte[] tEntry = new byte[tLength - tStart];
        System.arraycopy(pData, tStart, tEntry, 0, tLength - tStart);
        tBytes.add(tEntry);

        return tBytes;
    }

    public boolean isParseHeader() {
        return mParseHeader;
    }


    public void setValidateChecksum(boolean pValidateChecksum) {
        mValidateChecksum = pValidateChecksum;
    }
}
