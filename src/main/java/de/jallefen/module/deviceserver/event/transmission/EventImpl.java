/*
 * Immutable holder implementing the transmission Event, with time, type, subtype and message set
 * once in the constructor and read through Lombok getters.
 */
package de.jallefen.module.deviceserver.event.transmission;

import de.jallefen.module.deviceserver.domain.transmission.Event;

import java.time.Instant;

import lombok.Getter;

public class EventImpl implements Event {

    @Getter
    private final Instant eventTime;
    @Getter
    private final String type;
    @Getter
    private final String subType;
    @Getter
    private final String message;

    /**
     * No argument is checked, so null values are stored and returned as given.
     */
    public EventImpl(Instant eventTime, String type, String subType, String message) {
        this.eventTime = eventTime;
        this.type = type;
        this.subType = subType;
        this.message = message;
    }
}
