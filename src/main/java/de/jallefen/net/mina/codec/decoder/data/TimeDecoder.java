/*
 * Parses the device's date and time from a response and stores it on the current transmission
 * under DEVICE_TIME as an ISO-8601 LocalDateTime string. The transmission is taken from the
 * session's SessionConfig attribute and must exist. Text that does not match the pattern is logged
 * and skipped without raising an error.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the device time from "time is" responses in a data stream.
 * The date and time before an optional " (" are parsed with the
 * pattern <code>dd.MM.yyyy,HH:mm:ss</code>.
 */
public class TimeDecoder implements IDataDecoder {
    
    private final static String KEY = "time is ";
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance can serve all
     * sessions.
     */
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy,HH:mm:ss");
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final String DEVICE_TIME = "DEVICE_TIME";
    
    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void decode(IoSession session, byte[] in) throws FException {
        SessionConfig sessionConfig = (SessionConfig) session.getAttribute(SessionConfig.CONFIG);
        FCommandTransmission transmission = sessionConfig.getTransmission();

        if (transmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }
        
        String timeString = new String(in);
        
        // Subtracting 1 also drops the space before "(". Example: 19 characters of date-time, a
        // space and "(" put "(" at index 20, so end is 19. When there is no "(", indexOf returns
        // -1 and end becomes -2, which the check below turns into the full length.
        int end = timeString.indexOf("(") - 1;
        
        if (end < 0) {
            end = timeString.length();
        }
        
        String dateTimeValue = timeString.substring(0, end);
        
        LocalDateTime dateTime = null;
        
        try {
            // The whole substring must match the pattern, so any extra leading or trailing text
            // causes a parse error.
            dateTime = LocalDateTime.parse(dateTimeValue, FORMATTER);
        } catch (DateTimeParseException ex) {
            logger.error("Failed to decode datetime from: {}", dateTimeValue, ex);
            // On a parse error the method returns normally and no DEVICE_TIME value is added, so
            // callers cannot tell the failure apart from success.
            return;
        }

        transmission.addValue(DEVICE_TIME, dateTime.toString());
    }
}
