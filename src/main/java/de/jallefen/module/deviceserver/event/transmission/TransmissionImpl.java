/*
 * Immutable carrier implementing Transmission: one message from a device, with its id, device id,
 * time, a validity flag, an optional position and event, and a list of key-value pairs.
 */
package de.jallefen.module.deviceserver.event.transmission;

import de.jallefen.module.deviceserver.domain.transmission.Event;
import de.jallefen.module.deviceserver.domain.transmission.KeyValue;
import de.jallefen.module.deviceserver.domain.transmission.Position;
import de.jallefen.module.deviceserver.domain.transmission.Transmission;

import java.time.Instant;
import java.util.List;

import lombok.Getter;

public class TransmissionImpl implements Transmission {

    @Getter
    private final long transmissionId;
    @Getter
    private final String deviceId;
    @Getter
    private final Instant transmissionTime;
    @Getter
    private final boolean valid;
    @Getter
    private final Position position;
    @Getter
    private final Event event;
    @Getter
    private final List<KeyValue> keyValues;

    /**
     * Nothing is validated here, so a null position, event or list is stored and returned
     * unchanged.
     */
    public TransmissionImpl(long transmissionId, String deviceId, Instant transmissionTime, boolean valid, Position position, Event event, List<KeyValue> keyValues) {
        this.transmissionId = transmissionId;
        this.deviceId = deviceId;
        this.transmissionTime = transmissionTime;
        this.valid = valid;
        this.position = position;
        this.event = event;
        // Only the list reference is kept, so later changes the caller makes to that list show
        // through getKeyValues.
        this.keyValues = keyValues;
    }

}
