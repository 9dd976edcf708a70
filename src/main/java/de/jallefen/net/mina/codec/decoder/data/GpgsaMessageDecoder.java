/*
 * Decodes a GPGSA sentence, split into byte fields, into the transmission's GPS quality object. It
 * stores the fix mode, the fix type, the twelve satellite ID slots used in the fix and the three
 * dilution values. The quality object is reused when another decoder created it first. Scalar
 * parse failures clear a validity flag that is set on the transmission and gates content flag 32.
 * A wrong header or element count throws FInvalidFormatException.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.EGpsFixType;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;

public class GpgsaMessageDecoder extends NmeaMessageDecoder {

    public GpgsaMessageDecoder(boolean pContainsHeader) {
        super(pContainsHeader);
    }


    /*
     * COMMANDS
     */

    /**
     * @return Decoder key {@code "gpgsa"}
     */
    @Override
    public final String getKey() {

        return "gpgsa";
    }

    @Override
    protected void doDecode(FCommandTransmission pTransmission, List<byte[]> pData) throws FInvalidFormatException {

        int tOffset = isParseHeader() ? 0 : 1;
        int tCount = pData.size();
        boolean tValid = true;

        // Fixed layout: 18 elements with the header, 17 without.
        if ((isParseHeader() && tCount == 18) || tCount == 18 - tOffset) {
            if (isParseHeader()) {
                byte tHeader[] = pData.get(0);
                if (
                    !(
                        tHeader.length == 5
                            && tHeader[0] == 'G' && tHeader[1] == 'P' && tHeader[2] == 'G' && tHeader[3] == 'S' && tHeader[4] == 'A'
                    )
                   ) {
                    throw new FInvalidFormatException(
                        "The incoming data seems to contain wrong header! [header=" + new String(pData.get(0)) + "]"
                    );
                }
            }

            IGpsQuality tGpsQuality = pTransmission.getGpsQuality();
            if (tGpsQuality == null) {
                tGpsQuality = pTransmission.createGpsQuality();
            }

            /* NOTE: We're a little sloppy here as we don't check TALKER for
             * construction of resulting GpsQuality data. So we just set fix
             * data if available. */

            /* Auto selection of 2D or 3D fix (true = automatic/false = manual) */
            try {
                // 'A' means automatic selection and any other first byte manual; an empty field
                // throws and clears tValid.
                tGpsQuality.setAutoFix(pData.get(1 - tOffset)[0] == 'A');
            } catch (Exception tException) {
                tValid = false;
            }

            /* Fix type */
            try {
                // The fix type is chosen from the field's first character through
                // EGpsFixType.getFixType.
                tGpsQuality.setFixType(EGpsFixType.getFixType((char) pData.get(2 - tOffset)[0]));
            } catch (Exception tException) {
                tValid = false;
            }

            /* Satellite IDs used in fix */
            Short tSatIdsInUse[] = tGpsQuality.getSatIdsInUse();
            // Fields 3 to 14 are the twelve ID slots, written into the array returned by
            // getSatIdsInUse; an empty field stores 0. These parses are not wrapped in try, so a
            // failing ID leaves doDecode with its exception instead of clearing tValid.
            for (int i = 0; i < 12; i++) {
                byte[] tSatId = pData.get(3 - tOffset + i);
                if (tSatId.length == 0) {
                    tSatIdsInUse[i] = 0;
                } else {
                    tSatIdsInUse[i] = FNumberConverter.getShort(tSatId);
                }
            }

            /* PDOP (position dillution of precision) */
            try {
                // PDOP, HDOP and VDOP are fields 15, 16 and 17, and each failure clears tValid on
                // its own.
                tGpsQuality.setPDOP(FNumberConverter.getFloat(pData.get(15 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            /* HDOP (horizontal dillution of precision) */
            try {
                tGpsQuality.setHDOP(FNumberConverter.getFloat(pData.get(16 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            /* VDOP (vertical dillution of precision) */
            try {
                tGpsQuality.setVDOP(FNumberConverter.getFloat(pData.get(17 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            // Flag 32 is set only when every wrapped parse succeeded.
            if (tValid) {
                pTransmission.addContent((short) 32);
            }

            pTransmission.setValid(tValid);
        } else {
            throw new FInvalidFormatException("The incoming data seems to has a wrong element count: [" + tCount + "]");
        }
    }

}
