package de.jallefen.module.deviceserver.server.proxy;

import de.jallefen.module.deviceserver.transmission.ITransmission;

/**
 * ITransmissionProxy is responsible for forwarding the transmissions of a received device to a proxy address.
 */
public interface ITransmissionProxy {

    /**
     * Sends one transmission of the device on to its proxy address.
     */
    void forward(final ITransmission pTransmission);
}
