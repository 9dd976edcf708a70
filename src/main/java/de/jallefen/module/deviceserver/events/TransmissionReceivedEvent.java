package de.jallefen.module.deviceserver.events;

import de.jallefen.module.deviceserver.domain.transmission.Transmission;

import org.springframework.context.ApplicationEvent;

/**
 * Published by the transmission handlers after a transmission of a device has been received and stored.
 */
public class TransmissionReceivedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final Transmission transmission;

    /**
     * @param source the handler that received the transmission
     * @param transmission the received transmission
     */
    public TransmissionReceivedEvent(Object source, Transmission transmission) {
        super(source);
        this.transmission = transmission;
    }

    /**
     * @return the received transmission
     */
    public Transmission getTransmission() {
        return transmission;
    }
}
