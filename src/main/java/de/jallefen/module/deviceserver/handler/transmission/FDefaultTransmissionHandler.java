/*
 * Default processing of a received command transmission. Live transmissions with usable GPS are
 * restamped with the GPS time, then the transmission is saved, the device position is updated and
 * a subclass hook runs. It is then converted and published as a Spring TransmissionReceivedEvent,
 * offered to the proxy steps and finally handed to the device. The order matters: storage and
 * publishing happen before the device lookup, so they also take place for an unknown device.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.module.deviceserver.converter.TransmissionConverter;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.domain.transmission.Transmission;
import de.jallefen.module.deviceserver.events.TransmissionReceivedEvent;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.net.mina.util.IoSessionHelper;

import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class FDefaultTransmissionHandler<T extends FCommandTransmission> extends FAbstractTcpTransmissionHandler<T> {

    /**
     * Not autowired: it must be set through setTransmissionDao before the first message arrives.
     */
    private ITransmissionDao mTransmissionDao;

    @Autowired
    private TransmissionConverter transmissionConverter;

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    @Override
    public void handleMessage(IoSession pSession, T pTransmission) throws Exception {
        // Ignored transmissions are dropped before anything is stored or published.
        if (pTransmission == null || pTransmission.isIgnoreTransmission()) {
            return;
        }

        // use the gps time for event and values, then save transmission
        if (!pTransmission.isHistory() && pTransmission.getGps() != null) {
            final IGps tGps = pTransmission.getGps();
            if (tGps.isFix() || tGps.isLastValid()) {
                final long gpsTimestamp = tGps.getGpsTimestamp();
                if (pTransmission.getEvent() != null) {
                    pTransmission.getEvent().setEventTimestamp(gpsTimestamp);
                }
                pTransmission.getValues().forEach(kv -> kv.setTimestamp(gpsTimestamp));
            }
        }
        // Saving happens after restamping, so the stored timestamps are the GPS ones.
        mTransmissionDao.save(pTransmission);

        // update device position
        if (pTransmission.getGps() != null) {
            this.getDeviceManager().updateDevicePosition(pTransmission.getGps());
        }

        // handle transmission specific data/events
        this.handleTransmissionData(pTransmission);

        // convert transmission and publish event to event bus
        Transmission transmission = transmissionConverter.convert(pTransmission);
        eventPublisher.publishEvent(new TransmissionReceivedEvent(this, transmission));

        // proxy messages
        try {
            this.proxyData(pSession, pTransmission);
        } catch (Exception e) {
            mLogger.warn("[{}] Exception in proxyData() ", IoSessionHelper.getSessionIdValue(pSession), e);
        }
        try {
            this.proxyForward(pTransmission);
        } catch (Exception e) {
            mLogger.warn("[{}] Exception in proxyForward() ", IoSessionHelper.getSessionIdValue(pSession), e);
        }

        // pass transmission to device
        final IDevice tDevice = this.getDeviceManager().getDevice(pTransmission.getImei());
        // By this point the transmission is already saved and published. The exception is caught
        // and logged by the session handler's messageReceived.
        if (tDevice == null) {
            throw new Exception("[" + pTransmission.getImei() + "] No device found for given IMEI.");
        }
        tDevice.onIncomingTransmission(pTransmission);
        // The device always receives the transmission; only those carrying an event also go to
        // onIncomingEvent.
        if (pTransmission.getEvent() != null) {
            tDevice.onIncomingEvent(pTransmission);
        }
    }

    /**
     * Runs after saving and the position update, and before publishing.
     */
    protected void handleTransmissionData(T pTransmission) {
        // override in subtype transmission handler to handle transmission specific data
    }

    public final ITransmissionDao getTransmissionDao() {
        return mTransmissionDao;
    }

    public final void setTransmissionDao(ITransmissionDao pTransmissionDao) {
        mTransmissionDao = pTransmissionDao;
    }
}
