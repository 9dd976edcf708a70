/*
 * When a header names a device by its imei, looks up that device's last valid position and sends a
 * PFAL follow command carrying it to the device on this session. The transmission built for the
 * header is marked to be ignored. The server session manager and transmission DAO are injected
 * through setters and are used without null checks, so both must be set before a header with an
 * imei arrives.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.ITransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decoder for follow mode.
 * 
 */
public class FDeviceFollowDecoder extends FAbstractCommandDecoder<FCommandTransmission> {

    /**
     * Identifier for imei.
     */
    private static final String IMEI = "imei";

    /**
     * Number format for gps coordinates (always max. 6 digits after comma)
     */
    public static NumberFormat sGpsCoordinateFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);

    static {
        // At most six fraction digits, and the English locale gives a dot as separator: 52.5200066
        // prints as 52.520007.
        sGpsCoordinateFormat.setMaximumFractionDigits(6);
    }

    /**
     * Reference to {@link FServerSessionManager}.
     */
    private FServerSessionManager mServerSessionManager;

    /**
     * Reference to {@link ITransmissionDao}.
     */
    private ITransmissionDao mTransmissionDao;

    /**
     * {@inheritDoc} Creates empty transmission object which will be ignored.
     *
     */
    @Override
    protected FCommandTransmission createTransmission() {
        // The factory's object is reused and only marked to be ignored; this runs inside the base
        // decodeHeader before the header values are parsed into it.
        FCommandTransmission tTransmission = super.createTransmission();
        tTransmission.setIgnoreTransmission(true);

        return tTransmission;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn,
            final ProtocolDecoderOutput pOut) throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final FCommandTransmission tTransmission = this.getTransmission(tConfig);
        
        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current decoder.");
        }

        // Without an imei key nothing is sent and the header is still accepted.
        if (tTransmission.hasValue(IMEI)) {
            try {
                // The header imei chooses whose last position is fetched, while the transmission's
                // own imei, which the base set from the session id, chooses the session the
                // command goes to; if the header imei is not a number, the NumberFormatException
                // is only logged.
                long tImei = Long.valueOf(tTransmission.getAndRemoveValue(IMEI));
                FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(Long.valueOf(tTransmission
                        .getImei()));
                if (tServerSession != null) {
                    ITransmission tLastTransmission = mTransmissionDao.findLastValid(tImei); 

                    // A command is built only when a last valid transmission exists and its GPS
                    // reports a fix; otherwise the header passes without any output.
                    if (tLastTransmission != null && tLastTransmission.getGps() != null && tLastTransmission.getGps().isFix()) {
                        IGps tGps = tLastTransmission.getGps();
                        StringBuilder tCommand = new StringBuilder();
                        tCommand.append("PFAL,DISPLAY.POIS.FOLLOW=");
                        // The formatter is static and shared by every instance, and NumberFormat
                        // is not thread-safe, so both coordinates are formatted under its lock.
                        synchronized (sGpsCoordinateFormat) {
                            tCommand.append(sGpsCoordinateFormat.format(tGps.getLatitudeDegree()));
                            tCommand.append(",");
                            tCommand.append(sGpsCoordinateFormat.format(tGps.getLongitudeDegree()));
                        }
                        tCommand.append(",");
                        // Altitude is truncated toward zero; latitude 52.52, longitude 13.405 and
                        // altitude 34.7 give PFAL,DISPLAY.POIS.FOLLOW=52.52,13.405,34,20.
                        tCommand.append(new Double(tGps.getAltitude()).intValue());
                        tCommand.append(",20");
                        
                        FPfalCommand tPfalCommand = new FPfalCommand(tServerSession, tCommand.toString(), null);
                        tServerSession.send(tPfalCommand);
                    }
                }
            } catch (NumberFormatException tException) {
                mLogger.warn("[{}] Couldn't convert imei for follow mode {}", tConfig.getSessionId(),
                        tException.toString());
            }
        }

        return true;
    }

    /**
     * @return the serverSessionManager
     */
    public final FServerSessionManager getServerSessionManager() {
        return mServerSessionManager;
    }

    /**
     * @param pServerSessionManager the serverSessionManager to set
     */
    public final void setServerSessionManager(final FServerSessionManager pServerSessionManager) {
        mServerSessionManager = pServerSessionManager;
    }

    /**
     * @return the transmissionDao
     */
    public final ITransmissionDao getTransmissionDao() {
        return mTransmissionDao;
    }

    /**
     * @param pTransmissionDao the transmissionDao to set
     */
    public final void setTransmissionDao(final ITransmissionDao pTransmissionDao) {
        mTransmissionDao = pTransmissionDao;
    }
}
