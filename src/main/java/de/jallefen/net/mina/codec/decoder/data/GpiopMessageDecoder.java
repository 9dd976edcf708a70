/*
 * Decodes a GPIOP sentence, split into byte fields, into the transmission's input/output object.
 * It stores the digital input and output fields as text and any number of trailing analog values.
 * The object is reused when it already exists. Failures clear a validity flag that gates content
 * flag 64.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;

public class GpiopMessageDecoder extends NmeaMessageDecoder {


    public GpiopMessageDecoder(boolean pContainsHeader) {
        super(pContainsHeader);
    }


    /*
     * COMMANDS
     */


    /**
     * @return Decoder key {@code "gpiop"}
     */
    @Override
    public final String getKey() {

        return "gpiop";
    }

    @Override
    protected void doDecode(FCommandTransmission pTransmission, List<byte[]> pData) throws FInvalidFormatException {

        int tOffset = isParseHeader() ? 0 : 1;
        int tCount = pData.size();
        boolean tValid = true;

        // Needs the two digital fields: 4 elements with a header, 3 without. There is no upper
        // limit, since every extra field is an analog value.
        if ((isParseHeader() && tCount >= 4) || tCount >= 4 - tOffset) {
            if (isParseHeader()) {
                byte tHeader[] = pData.get(0);
                if (
                    !(
                        tHeader.length == 5
                            && tHeader[0] == 'G' && tHeader[1] == 'P' && tHeader[2] == 'I' && tHeader[3] == 'O' && tHeader[4] == 'P'
                    )
                   ) {
                    throw new FInvalidFormatException(
                        "The incoming data seems to contain wrong header! [header=" + new String(pData.get(0)) + "]"
                    );
                }
            }

            IInOut tInOut = pTransmission.getInOut();
            if (tInOut == null) {
                tInOut = pTransmission.createInOut();
            }

            try {
                // Digital fields are kept as raw text, decoded from bytes with the platform
                // default charset.
                tInOut.setDigitalIn(new String(pData.get(1 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            try {
                tInOut.setDigitalOut(new String(pData.get(2 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            /* Remaining elements are analog values */
            List<Float> tAnalogValues = tInOut.getAnalogValues();
            // Everything after field 2 is analog. With a header and 6 elements that is 6 - 3 + 0 =
            // 3 values at indices 3 to 5; without a header and 5 elements, 5 - 3 + 1 = 3 values at
            // indices 2 to 4.
            for (int i = 0; i < tCount - 3 + tOffset; i++) {
                try {
                    // Values are appended after whatever the list already holds; a value that
                    // fails to parse is skipped and clears tValid.
                    tAnalogValues.add(Float.valueOf(FNumberConverter.getFloat(pData.get(3 + i - tOffset))));
                } catch (Exception tException) {
                    tValid = false;
                }
            }

            // Flag 64 is set only when both digital fields and every analog value were stored.
            if (tValid) {
                pTransmission.addContent((short) 64);
            }

            pTransmission.setValid(tValid);
        } else {
            throw new FInvalidFormatException("The incoming data seems to has a wrong element count: [" + tCount + "]");
        }
    }

}
