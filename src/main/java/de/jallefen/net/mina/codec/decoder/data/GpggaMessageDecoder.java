/*
 * Decodes a GPGGA sentence, already split into byte fields, into the transmission's GPS and GPS
 * quality objects. Position and fix come from this sentence only when no GPS object exists yet.
 * Otherwise the existing object keeps its position and only its altitude is overwritten.
 * Satellites in use and HDOP go to the quality object, which other NMEA decoders of the
 * transmission also fill. Parse failures clear one validity flag that gates the content flags and
 * is finally set on the transmission.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;

public class GpggaMessageDecoder extends NmeaMessageDecoder {

    public GpggaMessageDecoder(boolean pContainsHeader) {
        super(pContainsHeader);
    }


    /*
     * COMMANDS
     */

    /**
     * @return Decoder key {@code "gpgga"}
     */
    @Override
    public final String getKey() {

        return "gpgga";
    }

    @Override
    protected void doDecode(FCommandTransmission pTransmission, List<byte[]> pData) throws FInvalidFormatException {

        // Sentence field n is at index n - tOffset; without a header every index shifts down by
        // one.
        int tOffset = isParseHeader() ? 0 : 1;
        int tCount = pData.size();
        boolean tValid = true;

        // GGA has a fixed layout: exactly 15 elements with the header and 14 without; any other
        // count throws.
        if ( (isParseHeader() && tCount == 15) || tCount == 15 - tOffset) {
            if (isParseHeader()) {
                byte[] tHeader = pData.get(0);
                if (
                    !(
                        tHeader.length == 5
                            && tHeader[0] == 'G' && tHeader[1] == 'P' && tHeader[2] == 'G' && tHeader[3] == 'G' && tHeader[4] == 'A'
                    )
                   ) {
                    throw new FInvalidFormatException(
                        "The incoming data seems to contain wrong header! [header=" + new String(pData.get(0)) + "]"
                    );
                }
            }


            // Records whether a GPS object existed before this call, which decides whether fix and
            // position are parsed here.
            boolean tGpsAvailable = true;
            IGps tGps = pTransmission.getGps();
            /* See if the already parsed delegate decoders added GPS properties */
            if (tGps == null) {
                tGps = pTransmission.createGps();
                tGpsAvailable = false;
            }

            /* GPS
             * === */
            if (!tGpsAvailable) {
                /* GPS Fix (integer as of NMEA spec) */
                try {
                    // Field 6 is fix quality: any value above 0 counts as a fix.
                    tGps.setFix(FNumberConverter.getInteger(pData.get(6 - tOffset)) > 0);
                } catch (Exception tException) {
                    tValid = false;
                }

                /* Latitude */
                try {
                    // The parsed latitude is stored as is and negated for hemisphere 'S'. An empty
                    // hemisphere field makes [0] throw and clears tValid.
                    double tLat = FNumberConverter.getDouble(pData.get(2 - tOffset));
                    tGps.setLatitude(pData.get( 3 - tOffset)[0] == 'S' ? -tLat : tLat);
                } catch (Exception tException) {
                    tValid = false;
                }

                /* Longitude */
                try {
                    double tLat = FNumberConverter.getDouble(pData.get(4 - tOffset));
                    // Hemisphere 'W' negates the parsed longitude; any other letter keeps it
                    // positive.
                    tGps.setLongitude(pData.get(5 - tOffset)[0] == 'W' ? -tLat : tLat);
                } catch (Exception tException) {
                    tValid = false;
                }
                // Position flag 1 is set only when fix, latitude and longitude all parsed.
                if (tValid) {
                    pTransmission.addContent((short) 1);
                }
            }

            /* Altitude */
            try {
                // Field 9 is written even into a GPS object that another decoder created.
                tGps.setAltitude(FNumberConverter.getDouble(pData.get(9 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }
            // tValid is cumulative, so a failed fix or position parse also withholds altitude flag
            // 4.
            if (tValid) {
                pTransmission.addContent((short) 4);
            }

            /* GPS QUALITY
             * =========== */
            IGpsQuality tGpsQuality = pTransmission.getGpsQuality();
            if (tGpsQuality == null) {
                tGpsQuality = pTransmission.createGpsQuality();
            }

            /* Satellites used in fix */
            try {
                // Field 7 is the satellites in use and field 8 the HDOP; each failure clears
                // tValid on its own.
                tGpsQuality.setSatsInUse(FNumberConverter.getByte(pData.get(7 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            /* Receiver's HDOP (horizontal dillution of precision) */
            try {
                tGpsQuality.setHDOP(FNumberConverter.getFloat(pData.get(8 - tOffset)));
            } catch (Exception tException) {
                tValid = false;
            }

            // Flag 32 needs every field parsed so far, position included, to have succeeded.
            if (tValid) {
                pTransmission.addContent((short) 32);
            }

            pTransmission.setValid(tValid);
        } else {
            throw new FInvalidFormatException("The incoming data seems to has a wrong element count: [" + tCount + "]");
        }
    }

}
