package de.jallefen.module.deviceserver.device.observer;

import de.jallefen.module.deviceserver.transmission.FTransmission;

/**
 * Observer to collect all messages from a device to forward them to other devices or other receivers.
 */
public interface IDeviceObserver {

    /**
     * Will be called whenever the online state of a device changes.
     */
    public void onChangeOnlineState();

    /**
     * Will be called as soon as a new transmission was handled to notify any subscriber.
     *
     * @param pTransmission Incoming transmission from device.
     */
    public void onIncomingTransmission(FTransmission pTransmission);

    /**
     * Will be called as soon as a new event was handled to notify any subscriber.
     *
     * @param pEvent Incoming event message from device.
     */
    public void onIncomingEvent(FTransmission pEvent);
}
