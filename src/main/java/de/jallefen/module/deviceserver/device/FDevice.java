package de.jallefen.module.deviceserver.device;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;

/**
 * The device of the server: a tracker stored in the table <code>devices</code> (its extensible attributes in
 * <code>devices_av</code>). It is the prototype bean <code>device</code> behind the <code>deviceFactory</code>.
 */
@AMappable(FieldMode = EFieldMode.FULL)
@APersistable(Table = FDevice.DEVICE_TABLE)
public class FDevice extends FAbstractDevice
{
    /** Table of the devices. */
    public static final String DEVICE_TABLE = "devices";

    private final transient FLogger mLogger = FLoggerFactory.getLogger(getClass());

    /**
     * Creates a device (by the <code>deviceFactory</code>, or a new device with {@link #setImei(long)} set).
     */
    public FDevice()
    {
        super();
    }

    /**
     * The device has logged in with the given transmission: it is accessed now.
     *
     * @param pTransmission the login transmission
     */
    @Override
    public void onServerLogin(FServerLoginTransmission pTransmission)
    {
        setLastAccessed(System.currentTimeMillis());
        mLogger.debug("[{}] device logged in", getImei());
    }

    /**
     * The online state of the device has changed.
     */
    @Override
    public void onChangeOnlineState()
    {
        mLogger.debug("[{}] device is {}", getImei(), isOnline() ? "online" : "offline");
    }

    /**
     * A transmission of the device has been received and stored: it is accessed now.
     *
     * @param pTransmission the transmission
     */
    @Override
    public void onIncomingTransmission(FTransmission pTransmission)
    {
        setLastAccessed(System.currentTimeMillis());
    }

    /**
     * A transmission with an event of the device has been received and stored.
     *
     * @param pTransmission the transmission holding the event
     */
    @Override
    public void onIncomingEvent(FTransmission pTransmission)
    {
        mLogger.debug("[{}] event received: {}", getImei(), pTransmission.getEvent());
    }
}
